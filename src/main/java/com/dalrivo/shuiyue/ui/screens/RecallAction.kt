/*
 * A no-argument callback that launches recallMatch for its message in the given scope. The caller
 * returns at once while the repository call and any error report run in a coroutine.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecallAction(private val scope: CoroutineScope, private val repo: SocialRepository, private val message: MatchMessage) : Function0<Unit> {
    override operator fun invoke() {
        scope.launch { recallMatch(repo, message) }
    }
}
