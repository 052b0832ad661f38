package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.Text

internal class AppEditorDialogContent(
    private val characters: SnapshotStateList<CharacterDraft>,
    private val openings: SnapshotStateList<String>,
    private val nameState: MutableState<String>,
    private val introState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // component1() reads the current name. A blank name shows a placeholder title instead
            // of an empty line.
            Text(nameState.component1().ifBlank { "未命名作品" }, style = MaterialTheme.typography.titleMedium)
            // Only drafts with a name or description, and non-blank openings, are counted, so
            // empty entries do not inflate the summary.
            Text(
                "${characters.count { it.name.isNotBlank() || it.desc.isNotBlank() }} 个角色  ${openings.count { it.isNotBlank() }} 条开场白",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only the first 120 characters of the intro are shown.
            Text(introState.component1().take(120), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
