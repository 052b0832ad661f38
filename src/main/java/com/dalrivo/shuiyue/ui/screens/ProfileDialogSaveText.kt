/*
 * Supplies the profile dialog's save-button label, swapping to an in-progress text while saving.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun RowScope.ProfileDialogSaveText(saving: Boolean) {
    Text(if (saving) "保存中…" else "保存")
}
