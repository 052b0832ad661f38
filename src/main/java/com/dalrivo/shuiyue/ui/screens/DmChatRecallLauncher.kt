/*
 * A callback that launches recallMessage for m in scope without waiting; failures are reported by
 * recallMessage, not thrown here.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.DmMessage
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DmChatRecallLauncher(private val scope: CoroutineScope, private val repo: SocialRepository, private val m: DmMessage) : () -> Unit {
    override fun invoke() { scope.launch { recallMessage(repo, m) } }
}
