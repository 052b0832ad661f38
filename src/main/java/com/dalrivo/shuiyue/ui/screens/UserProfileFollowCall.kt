/*
 * Chooses unfollow or follow from the current following state, then writes back the repository's
 * returned following flag and follower count.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.data.SocialRepository

internal suspend fun userProfileFollowCall(
    repo: SocialRepository,
    userId: Long,
    following: MutableState<Boolean>,
    followers: MutableState<Long>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val res = if (following.value) repo.unfollow(userId) else repo.follow(userId)
        following.value = res.following
        followers.value = res.stats.followers
    } catch (e: Exception) {
        // On failure the other states keep their old values, and error gets the exception message
        // or a fixed fallback text.
        error.value = e.message ?: "操作失败"
    }
    // This runs after both success and a caught failure, so busy always returns to false.
    busy.value = false
}
