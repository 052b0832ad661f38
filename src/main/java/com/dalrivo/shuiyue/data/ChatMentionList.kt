/*
 * Serializable wrapper around chat mentions; an absent list decodes as empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMentionList(
    val mentions: List<ChatMention> = emptyList()
)
