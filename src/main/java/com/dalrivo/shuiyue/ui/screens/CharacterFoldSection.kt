/*
 * Renders the editable character list inside a fold: a hint line, one tinted card per draft, and
 * an add button. The caller owns the SnapshotStateList, and this code changes it in place, so each
 * change triggers recomposition.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

/** 折叠区内：角色编辑列表与添加按钮（不含折叠头）。 */
@Composable
internal fun ColumnScope.CharacterFoldSection(characters: SnapshotStateList<CharacterDraft>) {
    // This is only a hint. Nothing in this function stops the list from being empty.
    Text(
        "请添加至少一个",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline,
    )
    characters.forEachIndexed { i, c ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ) {
            // The editor gets the whole list and its row index, not just the draft, so it can act
            // on the list itself.
            CharacterDraftEditor(c, characters, i)
        }
    }
    // 最多 10 个角色，达到上限后不再显示添加按钮
    if (characters.size < 10) {
        // Appending a default draft grows the list. For example, tapping at size 9 gives 10, and
        // the next composition hides this button.
        TextButton(
            onClick = { characters += CharacterDraft() },
        ) { Text("+ 添加角色") }
    }
}
