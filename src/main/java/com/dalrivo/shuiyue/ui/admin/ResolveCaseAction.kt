/*
 * Callback taking a string and passing it, with this case id, the coroutine scope, the admin
 * context and the tick state, to resolveCase.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class ResolveCaseAction(
    private val id: Long,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState,
) : (@ParameterName("it") String) -> Unit {
    override fun invoke(it: String) {
        resolveCase(scope, ctx, tick, id, it)
    }
}
