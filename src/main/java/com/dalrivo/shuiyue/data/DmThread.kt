/*
 * Serializable per-user conversation summary; missing keys fall back to defaults such as empty
 * text or zero.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable data class DmThread(
    val user: SocialUser = SocialUser(),
    val lastMessage: String = "",
    val lastFromMe: Boolean = false,
    val lastAt: Long = 0L,
    val unread: Long = 0L,
)
