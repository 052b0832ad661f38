/*
 * Holds one comment's author, rating, content and ownership fields in a serializable data class;
 * every property has a default, so decoding tolerates missing keys.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class AppComment(
    val id: Long = 0,
    val nickname: String = "",
    val avatarUrl: String = "",
    val level: Int = 0,
    val isAuthor: Boolean = false,
    val pinned: Boolean = false,
    val rating: Int = 0,
    val content: String = "",
    val likes: Long = 0,
    val time: String = "",
    val createdAt: Long = 0,
    val mine: Boolean = false
)
