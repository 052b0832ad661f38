/*
 * Maps a list index to the key the given function derives for that agent.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Agent

internal class AgentKey(
    private val key: (Agent) -> Any,
    private val items: List<Agent>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
