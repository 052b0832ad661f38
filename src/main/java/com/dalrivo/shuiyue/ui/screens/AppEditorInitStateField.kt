/*
 * Renders a full-width outlined text field, at least four lines tall, bound to a
 * MutableState<String> that the caller owns. The field only shows and writes the raw text, and
 * each edit replaces the whole stored value.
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
internal fun ColumnScope.AppEditorInitStateField(
        initStateDelegate: MutableState<String>,
) {
  OutlinedTextField(
          value = initStateDelegate.value,
          onValueChange = remember(initStateDelegate) { { initStateDelegate.value = it } },
          modifier = Modifier.fillMaxWidth(),
          placeholder = { Text("初始状态", fontSize = 16.sp) },
          minLines = 4,
  )
}
