/*
 * Holds one conversation with its messages and speakers; any field missing from the input decodes
 * as null or an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDetail(
    val conversation: Conversation? = null,
    val messages: List<Message> = emptyList(),
    val speakers: List<Speaker> = emptyList()
)
