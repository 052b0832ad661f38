/*
 * Holds one chat room message as a kotlinx-serializable value that may carry a red packet.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any of these keys.
 */
@Serializable
data class ChatRoomMessage(
    val id: Long = 0,
    val roomId: Int = 0,
    val userId: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val uid: String = "",
    val avatarColor: String = "#6d8cff",
    val avatarUrl: String = "",
    val content: String = "",
    val createdAt: Long = 0L,
    val redPacket: ChatRedPacket? = null
)
