/*
 * Serializable wrapper for a list of chat room mentions; a missing list decodes as empty.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomMentionList(
    val mentions: List<ChatRoomMention> = emptyList(),
)
