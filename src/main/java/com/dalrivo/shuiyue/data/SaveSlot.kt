/*
 * Serializable save point tied to a conversation and message; defaults let absent JSON keys
 * decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class SaveSlot(
    val id: Long = 0,
    val conversationId: Long = 0,
    val name: String = "",
    val note: String = "",
    val messageId: Long = 0,
    val createdAt: Long = 0
)
