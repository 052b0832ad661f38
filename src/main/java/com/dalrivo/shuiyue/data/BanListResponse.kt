package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class BanListResponse(val users: List<BannedUser> = emptyList())
