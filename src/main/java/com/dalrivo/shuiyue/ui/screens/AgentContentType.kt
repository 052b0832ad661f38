/*
 * Turns a per-agent content-type function into an index lookup over the given list.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Agent

internal class AgentContentType(
    private val contentType: (Agent) -> Any?,
    private val items: List<Agent>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
