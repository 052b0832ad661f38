package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** A user-made chat agent, with the last message of its conversation. */
@Serializable
data class Agent(
    val id: Long = 0,
    val name: String = "",
    val avatarUrl: String = "",
    val persona: String = "",
    val userCall: String = "",
    val gender: String = "",
    val greeting: String = "",
    val lastMessage: String = "",
    val lastAt: Long = 0,
    val unread: Int = 0,
)

typealias AgentDto = Agent
