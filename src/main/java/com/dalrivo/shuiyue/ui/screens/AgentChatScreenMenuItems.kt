package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

/** Menu body: a single item that deletes the current agent. */
@Composable
internal fun ColumnScope.AgentChatScreenMenuItems(
    vm: AgentsViewModel,
    onDeleted: () -> Unit,
    menuOpen: MutableState<Boolean>,
    agent: MutableState<Agent?>,
) {
    // Only vm and onDeleted key the remember. The menuOpen and agent holders are captured once,
    // but agent.value is read at click time, so the current agent is deleted.
    DropdownMenuItem(
        text = deleteMenuItemText,
        onClick = remember(vm, onDeleted) { onDeleteConfirmed(vm, menuOpen, agent, onDeleted) },
    )
}

/** Closes the menu, then deletes the current agent if there is one. */
private fun onDeleteConfirmed(
    vm: AgentsViewModel,
    menuOpen: MutableState<Boolean>,
    agent: MutableState<Agent?>,
    onDeleted: () -> Unit,
): () -> Unit = {
    menuOpen.value = false
    agent.value?.let { a -> vm.delete(a.id) { onDeleted() } }
    Unit
}
