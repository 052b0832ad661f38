/*
 * Suspending loader that fetches the ban list and publishes it into Compose state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.BannedUser
import com.dalrivo.shuiyue.data.SocialRepository

/** 铁牢房：拉取封禁用户列表，失败时为空 */
internal suspend fun loadPrisonUsers(social: SocialRepository, prisonUsers: MutableState<List<BannedUser>>, prisonLoading: MutableState<Boolean>) {
    // Any thrown failure falls back to an empty list.
    val users = try {
        social.banList().users
    } catch (_: Throwable) { emptyList() }
    prisonUsers.value = users
    // Loading is cleared after the list is set, on success and failure alike.
    prisonLoading.value = false
}
