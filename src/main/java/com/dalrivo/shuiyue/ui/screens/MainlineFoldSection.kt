/*
 * Edits the one-sentence main plot summary through a single multi-line field bound to caller-owned
 * state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun ColumnScope.MainlineFoldSection(mainline: MutableState<String>) {
    // There is no label, only a placeholder, so once the user types there is no visible field
    // title.
    OutlinedTextField(
        value = mainline.value,
        onValueChange = { mainline.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("一句话概括，例如：废柴少年获得金手指，从此踏上逆袭之路") },
        singleLine = false,
        minLines = 4,
    )
}
