package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** 我的计数：作品 / 追随者 / 关注 / 获赞 / 未读。 */
@Serializable
data class SocialStats(
    val works: Long = 0,
    val followers: Long = 0,
    val following: Long = 0,
    val likes: Long = 0,
    val unread: Long = 0,
)
