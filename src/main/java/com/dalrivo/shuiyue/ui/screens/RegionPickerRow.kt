/*
 * Composable row that shows a label, tinting it primary when on is true and appending a selected
 * tag; otherwise the label uses onSurface.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun RegionPickerRow(on: Boolean, label: String) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all leftover width, so the tag sits at the row's end.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        // The tag reads "selected" and is drawn only when on is true.
        if (on) Text("已选择", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    }
}
