/*
 * Shows one AppCharacter as a padded column: a primary-coloured heading, plus a smaller muted
 * description line when any description text exists.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppCharacter
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun AppDetailCharacterCard(character: AppCharacter) {
    Column(Modifier.padding(12.dp)) {
        // The heading falls back from name to title to the fixed label "角色", so a heading still
        // shows when both are blank.
        Text(
            character.name.ifBlank { character.title.ifBlank { "角色" } },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
        // This takes the first non-blank of desc, detail and intro; if all three are blank, desc
        // stays blank and the second Text is skipped.
        val desc = character.desc.ifBlank { character.detail.ifBlank { character.intro } }
        if (desc.isNotBlank()) {
            Text(
                desc,
                modifier = Modifier.padding(top = 3.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
