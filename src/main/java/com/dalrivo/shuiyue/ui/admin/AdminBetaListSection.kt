/*
 * Wraps betaListSection as a LazyListScope builder. It holds eleven untyped MutableState holders
 * together with the coroutine scope, AdminCtx, a tick counter and a count. Invoking it forwards
 * every field unchanged, with the list scope last.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AdminBetaListSection(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val state2: MutableState<Any?>,
    private val tick: MutableIntState,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
    private val state8: MutableState<Any?>,
    private val state9: MutableState<Any?>,
    private val state10: MutableState<Any?>,
    private val count: Int
) : (LazyListScope) -> Unit {
    /**
     * All state parameters are MutableState<Any?>, so a reordering still compiles while passing
     * the wrong holders; keep this order matched to betaListSection.
     */
    override fun invoke(listScope: LazyListScope) = betaListSection(state0, state1, scope, ctx, state2, tick, state3, state4, state5, state6, state7, state8, state9, state10, count, listScope)
}
