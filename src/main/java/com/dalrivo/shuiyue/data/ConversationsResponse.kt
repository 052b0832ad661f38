/*
 * Wraps a list of conversations; an absent field decodes as an empty list.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(val conversations: List<Conversation> = emptyList())
