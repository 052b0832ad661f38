package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitedUser(val id: Long = 0, val nickname: String = "", val createdAt: Long = 0)
