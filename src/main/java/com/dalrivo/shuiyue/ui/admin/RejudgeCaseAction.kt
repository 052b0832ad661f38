/*
 * Callback that starts a rejudge of this case by passing its id, the coroutine scope, the
 * rejudging marker, the admin context and the tick state to rejudgeCase.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RejudgeCaseAction(
    private val id: Long,
    private val scope: CoroutineScope,
    private val rejudging: MutableState<Long?>,
    private val ctx: AdminCtx,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        rejudgeCase(scope, rejudging, ctx, tick, id)
    }
}
