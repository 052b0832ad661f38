/*
 * Fills a save button's row content. While saving is true it shows an 18 dp spinner; otherwise it
 * shows the "保存作品" label passed through L10n.tr.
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

internal class AppEditorSaveContent(
    private val saving: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(L10n.tr("保存作品"))
    }
}
