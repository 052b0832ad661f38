/*
 * Binds one agent to an open callback and passes that agent's id when invoked.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Agent

private class OpenAgentAction(
  private val onOpenAgent: (Long) -> Unit,
  private val agent: Agent,
) : () -> Unit {
  override fun invoke() {
                      onOpenAgent(agent.id)
                    }
}
