package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

// ── 消息 ─────────────────────────────────────────────────

@Serializable
data class MatchMessage(
    val id: Long = 0,
    val sessionId: Long = 0,
    val fromMe: Boolean = false,
    val content: String = "",
    val recalled: Boolean = false,
    val createdAt: Long = 0
)
