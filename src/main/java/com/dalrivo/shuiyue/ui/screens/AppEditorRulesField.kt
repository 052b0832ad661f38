/*
 * Shows a multi-line, full-width text field for the rules text, reading from and writing to the
 * caller's MutableState<String>. Text is stored exactly as typed, with no parsing or checking
 * here.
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
internal fun ColumnScope.AppEditorRulesField(
        rulesDelegate: MutableState<String>,
) {
  OutlinedTextField(
          value = rulesDelegate.value,
          onValueChange = remember(rulesDelegate) { { rulesDelegate.value = it } },
          modifier = Modifier.fillMaxWidth(),
          placeholder = { Text("规则（名称=扩展名,名称=扩展名）", fontSize = 16.sp) },
          minLines = 4,
  )
}
