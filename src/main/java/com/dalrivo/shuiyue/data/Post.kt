package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 动态/帖子。
 * - views：浏览量
 * - likes：点赞数量
 */
@Serializable
data class Post(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val author: String = "",
    val tag: String = "",
    val views: Long = 0,
    val likes: Long = 0,
    val comments: Long = 0,
    val pinned: Boolean = false,
    val createdAt: Long = 0
)
