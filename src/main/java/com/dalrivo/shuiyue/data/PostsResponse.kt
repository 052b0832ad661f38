package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/** 帖子列表返回结构 */
@Serializable
data class PostsResponse(val posts: List<Post> = emptyList())
