/*
 * Draws a selection bar with a count of the selected ids and a delete button. The row only reads
 * the shared selected list and only writes the bulk-delete flag, so any confirmation or deletion
 * happens wherever that flag is observed. Both are snapshot state, so the count and the button's
 * enabled state update when the selection changes.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.Text

internal class ChatListSelectedCountRow(
    private val selected: SnapshotStateList<Long>,
    private val bulkDeleteState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The label shows the list size, so three selected ids read as a count of 3; weight(1f)
        // lets the label take the width left of the button.
        Text("已选 ${selected.size} 项", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The button is disabled while nothing is selected, so the flag is set only with at least
        // one id chosen, and this row never sets it back to false.
        Button(onClick = { bulkDeleteState.value = true }, enabled = selected.isNotEmpty(), shape = RoundedCornerShape(10.dp)) { Text("删除", color = MaterialTheme.colorScheme.error) }
    }
    }
}
