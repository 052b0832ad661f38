package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

// 对话消息
@Serializable
data class Message(
    val id: Long = 0,
    val cost: MessageCost? = null,
    val conversationId: Long = 0,
    val role: String = "assistant",
    val speaker: String = "",
    val kind: String = "text",
    val content: String = "",
    val segments: List<Segment> = emptyList(),
    val options: List<String> = emptyList(),
    val reasoning: String = "",
    val model: String = "",
    val tokens: Long = 0,
    val status: String = "done",
    val speakers: List<Speaker> = emptyList(), // 结构化发言人
    val createdAt: Long = 0,
)
