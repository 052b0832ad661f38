/*
 * Renders the agent at a given list index as an AgentRow whose click hands that same agent to the
 * supplied open callback.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.data.Agent

internal class AgentItem(
    private val items: List<Agent>,
    private val onOpenAgent: (Agent) -> Unit,
) {
    @Composable
    operator fun invoke(`$this$item`: LazyItemScope, index: Int) {
    val agent = items[index]
    AgentRow(agent = agent, onClick = { onOpenAgent(agent) })
    }
}
