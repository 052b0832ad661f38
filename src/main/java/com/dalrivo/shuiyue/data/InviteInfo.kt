package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * 邀请返利信息。
 */
@Serializable
data class InviteInfo(
    val code: String = "",
    val link: String = "",
    val backupLink: String = "",
    val shareText: String = "",
    val backupShareText: String = "",
    val invitedCount: Int = 0,
    val paidCount: Int = 0,
    val earnedExp: Int = 0,
    val invited: List<InvitedUser> = emptyList()
)
