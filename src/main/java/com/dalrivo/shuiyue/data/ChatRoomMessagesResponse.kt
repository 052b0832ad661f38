/*
 * Decoded chat room payload; fields missing from the input become a null room or empty lists.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomMessagesResponse(
    val room: ChatRoom? = null,
    val messages: List<ChatRoomMessage> = emptyList(),
    val redPackets: List<ChatRedPacket> = emptyList()
)
