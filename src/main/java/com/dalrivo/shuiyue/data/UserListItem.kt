/*
 * One user's list entry, decoded by kotlinx.serialization.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to these values.
 */
@Serializable
data class UserListItem(
    val id: Long = 0L,
    val username: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val avatarColor: String = "#6d8cff",
    val uid: String = "",
    val following: Boolean = false
)
