package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoom(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val avatarUrl: String = "",
    val messageCount: Long = 0,
)
