/*
 * Callback taking a string and passing it, with this report id, the coroutine scope, the admin
 * context and the tick state, to resolveReport.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class ResolveReportAction(
    private val id: Long,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState,
) : (@ParameterName("it") String) -> Unit {
    override fun invoke(it: String) {
        resolveReport(scope, ctx, tick, id, it)
    }
}
