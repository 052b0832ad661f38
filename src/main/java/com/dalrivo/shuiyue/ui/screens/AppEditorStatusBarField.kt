/*
 * Draws the status bar text input as a full-width outlined field with at least four lines, backed
 * by a caller-supplied MutableState<String>. Every keystroke writes the complete new string back
 * into that state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AppEditorStatusBarField(
        statusBarDelegate: MutableState<String>,
) {
  OutlinedTextField(
          value = statusBarDelegate.value,
          onValueChange = remember(statusBarDelegate) { { statusBarDelegate.value = it } },
          modifier = Modifier.fillMaxWidth(),
          placeholder = { Text("状态栏样式", fontSize = 16.sp) },
          minLines = 4,
  )
}
