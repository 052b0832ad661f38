/*
 * Picks the text for the update dialog button. The downloading state wins over a forced update,
 * and a forced update wins over the plain label.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.ui.components.Text

internal class UpdateDialogButtonLabel(
    private val downloading: Boolean,
    private val force: Boolean,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            when {
                downloading -> "下载中…"
                force -> "立即更新"
                else -> "更新"
            }
        )
    }
}
