/*
 * Shows four stacked text fields for the world setting: name, era and place, core conflict, and
 * power or rules system. Each field is bound to its own caller-owned MutableState and writes every
 * edit straight back. Only the name field is single-line. The other three show at least three
 * lines, and their placeholders use the smaller bodySmall style.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dalrivo.shuiyue.ui.components.Text

/**
 * The four states are independent, so the caller can read or reset any one of them without
 * touching the others.
 */
@Composable
internal fun ColumnScope.WorldFoldSection(
    worldName: MutableState<String>,
    worldEra: MutableState<String>,
    worldConflict: MutableState<String>,
    worldMagic: MutableState<String>,
) {
    // The name field is single-line, since names are short and need no line breaks.
    OutlinedTextField(
        value = worldName.value,
        onValueChange = { worldName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("世界名：") },
        placeholder = { Text("例如：九州、银河帝国、AD 2077") },
        singleLine = true,
    )
    // The era field is multi-line with at least three lines. Its placeholder is set to bodySmall
    // and so looks smaller than the name field's placeholder.
    OutlinedTextField(
        value = worldEra.value,
        onValueChange = { worldEra.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("时代/地点：") },
        placeholder = { Text("时代", style = MaterialTheme.typography.bodySmall) },
        singleLine = false,
        minLines = 3,
    )
    // The conflict field takes free-form text and writes only to worldConflict.
    OutlinedTextField(
        value = worldConflict.value,
        onValueChange = { worldConflict.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("核心冲突：") },
        placeholder = { Text("起点阶段核心冲突", style = MaterialTheme.typography.bodySmall) },
        singleLine = false,
        minLines = 3,
    )
    // The last field takes the power or technology system and is stored in worldMagic.
    OutlinedTextField(
        value = worldMagic.value,
        onValueChange = { worldMagic.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("力量/规则：") },
        placeholder = { Text("力量或科技体系", style = MaterialTheme.typography.bodySmall) },
        singleLine = false,
        minLines = 3,
    )
}
