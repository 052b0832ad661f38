package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** agent messages */
@Serializable
data class AgentMessagesResponse(
    val agent: Agent? = null,
    val messages: List<AgentMessage> = emptyList(),
    val hasMore: Boolean = false
)
