/*
 * Serializable record of a room id, room name and count, each falling back to zero or empty when
 * omitted from decoded input.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMention(
    val roomId: Int = 0,
    val roomName: String = "",
    val count: Int = 0
)
