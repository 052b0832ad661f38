/*
 * Starts a follow or unfollow for a profile from a click. The callable object captures the
 * coroutine scope and the shared Compose states, then delegates to the toggle function. That
 * function sets busy to true synchronously, before the coroutine is launched, so busy is already
 * set when the click returns. The suspend call later clears busy.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.data.SocialRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class UserProfileFollowAction(
    private val scope: CoroutineScope,
    private val following: MutableState<Boolean>,
    private val repo: SocialRepository,
    private val userId: Long,
    private val followers: MutableState<Long>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = userProfileFollowToggle(scope, following, repo, userId, followers, error, busy)
}

/** Marks busy, then runs the follow toggle in [scope] (as UserProfileItem.launchFollow does). */
internal fun userProfileFollowToggle(
    scope: CoroutineScope,
    following: MutableState<Boolean>,
    repo: SocialRepository,
    userId: Long,
    followers: MutableState<Long>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    scope.launch { userProfileFollowCall(repo, userId, following, followers, error, busy) }
}
