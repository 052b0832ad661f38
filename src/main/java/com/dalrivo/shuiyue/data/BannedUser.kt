/*
 * Holds a serializable record of a banned user, with defaults for every field.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class BannedUser(
    val id: Long = 0,
    val uid: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val avatarColor: String = "#6d8cff",
    val bannedAt: Long = 0,
)
