/*
 * Wraps Agent values; an absent agents field decodes to an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentsResponse(
    val agents: List<Agent> = emptyList()
)
