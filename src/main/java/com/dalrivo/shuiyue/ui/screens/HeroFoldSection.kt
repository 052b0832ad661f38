/*
 * Shows three text fields for the hero's name, look and personality, and core desire and duty.
 * Each field reads one caller-owned MutableState and writes every edit straight back, so the
 * caller always holds the current text. As a ColumnScope extension it must be called inside a
 * Column, which stacks the fields vertically.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dalrivo.shuiyue.ui.components.Text

/**
 * This function holds no state of its own. Passing different MutableState objects points the
 * fields at different data.
 */
@Composable
internal fun ColumnScope.HeroFoldSection(
    heroName: MutableState<String>,
    heroDesc: MutableState<String>,
    heroMotivation: MutableState<String>,
) {
    // The name field is single-line, so Enter cannot add a line break.
    OutlinedTextField(
        value = heroName.value,
        onValueChange = { heroName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("姓名") },
        placeholder = { Text("主角名") },
        singleLine = true,
    )
    // Multi-line with at least three visible lines. The field grows as text is added.
    OutlinedTextField(
        value = heroDesc.value,
        onValueChange = { heroDesc.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("外貌与性格") },
        placeholder = { Text("关键词或段落均可") },
        singleLine = false,
        minLines = 3,
    )
    // This field has the same multi-line setup as the description field and writes to its own
    // state.
    OutlinedTextField(
        value = heroMotivation.value,
        onValueChange = { heroMotivation.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("核心渴望与义务") },
        placeholder = { Text("主角想要什么、必须做什么") },
        singleLine = false,
        minLines = 3,
    )
}
