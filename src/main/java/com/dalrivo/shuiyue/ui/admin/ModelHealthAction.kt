/*
 * Click handler that runs a model health check through scopeAction, passing the success text and a
 * TickIncrement on tick as the success callback.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class ModelHealthAction(
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val tick: MutableIntState,
    private val m: JsonObject,
) : () -> Unit {
    override fun invoke() {
        // ModelHealthCheck is the block, so tick only rises once the POST succeeds.
        scopeAction(scope, ctx, "检测完成", onSuccess = TickIncrement(tick), block = ModelHealthCheck(ctx, m))
    }
}
