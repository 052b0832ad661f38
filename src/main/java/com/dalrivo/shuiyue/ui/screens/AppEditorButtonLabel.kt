/*
 * Renders a button's content: while the draft-loading flag given at construction is true it shows
 * a small spinner, otherwise a text caption obtained by passing the literal through L10n.tr.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.ui.components.Text

internal class AppEditorButtonLabel(
    private val draftLoading: Boolean
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        if (draftLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(L10n.tr("AI 生成"))
        }
    }
}
