package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 聊天室@提醒
 */
@Serializable
data class ChatRoomMention(
    val id: Int = 0,
    val message_id: Long = 0,
    val content: String = "",
    val created_at: Long = 0,
    val read_at: Long = 0,
)
