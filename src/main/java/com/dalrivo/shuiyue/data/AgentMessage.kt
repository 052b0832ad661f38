/*
 * Holds one serializable agent message; every field has a default, so missing JSON keys still
 * decode.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentMessage(
    val id: Long = 0,
    val role: String = "agent",
    val content: String = "",
    val createdAt: Long = 0,
    val read: Boolean = false
)
