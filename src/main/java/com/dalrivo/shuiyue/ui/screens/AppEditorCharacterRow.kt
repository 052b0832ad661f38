/*
 * Draws one editable character entry: a numbered header with an optional remove button, then a
 * single-line name field and a multi-line description field. Every edit writes a new copy of the
 * entry into the shared snapshot list at this row's index, so the list holds the data and the row
 * only reads it.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

internal class AppEditorCharacterRow(
    private val draft: CharacterDraft,
    private val characters: SnapshotStateList<CharacterDraft>,
    private val index: Int,
    private val removeLabel: @Composable RowScope.() -> Unit,
    private val nameLabel: @Composable () -> Unit,
    private val descLabel: @Composable () -> Unit
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Numbering is one-based for display, so index 0 shows as 1.
                Text(
                    text = "角色 ${index + 1}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium
                )
                // The remove button appears only while the list holds two or more entries, so
                // removing through it can never leave the list empty.
                if (characters.size > 1) {
                    TextButton(
                        onClick = { characters.removeAt(index) },
                        content = removeLabel
                    )
                }
            }
            // Each change copies the draft captured at construction, so after any edit or removal
            // the row must be built again with the list's current element and index, or an
            // outdated draft or index is written back.
            OutlinedTextField(
                value = draft.name,
                onValueChange = { characters[index] = draft.copy(name = it) },
                modifier = Modifier.fillMaxWidth(),
                label = nameLabel,
                singleLine = true
            )
            OutlinedTextField(
                value = draft.desc,
                onValueChange = { characters[index] = draft.copy(desc = it) },
                modifier = Modifier.fillMaxWidth(),
                label = descLabel,
                minLines = 2
            )
        }
    }
}
