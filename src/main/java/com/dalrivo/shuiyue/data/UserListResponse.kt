package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 用户列表分页：users、分页信息
 */
@Serializable
data class UserListResponse(
    val users: List<UserListItem> = emptyList(),
    val total: Long = 0L,
    val page: Long = 1L,
    val pages: Long = 1L
)
