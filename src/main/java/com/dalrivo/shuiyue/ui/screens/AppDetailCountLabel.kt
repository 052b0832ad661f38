/*
 * Renders a count as centred, full-width label text whose colour depends on whether its container
 * is marked selected.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

@Composable
private fun AppDetailCountLabel(count: Int, selected: Boolean) {
    Text(
        count.toString(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium
    )
}
