/*
 * Carries optional userMessage and reply messages; absent fields decode to null.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentSendResponse(
    val userMessage: AgentMessage? = null,
    val reply: AgentMessage? = null
)
