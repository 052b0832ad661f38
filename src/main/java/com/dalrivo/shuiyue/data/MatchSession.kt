/*
 * Serializable record of one match session; every field has a default, so any absent key still
 * decodes.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchSession(
    val id: Long = 0L,
    val status: String = "active",
    val createdAt: Long = 0L,
    val endedAt: Long = 0L,
    val peer: MatchPeer? = null,
    val lastMessage: String = "",
    val lastAt: Long = 0L,
)
