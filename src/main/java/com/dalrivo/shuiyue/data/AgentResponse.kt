/*
 * Serializable wrapper for one optional Agent; an absent field decodes to null.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentResponse(
    val agent: Agent? = null
)
