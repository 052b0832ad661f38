/*
 * A function that returns null for every agent, ignoring its argument.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Agent

internal object AgentNullKey : (Agent) -> Nothing? {
    override fun invoke(p1: Agent) = null
}
