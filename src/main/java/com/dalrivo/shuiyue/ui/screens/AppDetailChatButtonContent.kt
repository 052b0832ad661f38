/*
 * Fills a button row with either a small progress spinner or the fixed start-chat label, chosen
 * from the view model's busy flag each time this composes.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AppDetailViewModel

@Composable
private fun RowScope.AppDetailChatButtonContent(vm: AppDetailViewModel) {
    if (vm.busy) {
        // The 18dp size and 2dp stroke keep the spinner small, to match the label it replaces.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text("立即开聊", fontWeight = FontWeight.SemiBold)
    }
}
