/*
 * Draws one row of the gender picker, where the label turns primary-coloured and a small "已选择" tag
 * follows it only when `on` is true.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

/** GenderPickerDialog 中单个选项的一行：选中时高亮并显示“已选择”。 */
@Composable
internal fun GenderPickerOption(
    on: Boolean,
    label: String,
) {
    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all width the tag leaves, pushing the tag to the row's right
        // end.
        Text(label, Modifier.weight(1f), color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        if (on) Text("已选择", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    }
}
