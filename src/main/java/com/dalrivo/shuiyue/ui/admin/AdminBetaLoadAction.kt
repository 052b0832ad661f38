/*
 * No-argument callback that passes item, scope, three untyped state holders and ctx to
 * betaLoadAction on every call, so it can serve as a plain event handler.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaLoadAction(
    private val item: JsonObject,
    private val scope: CoroutineScope,
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
    private val third: MutableState<Any?>,
    private val ctx: AdminCtx,
) : () -> Unit {
    override fun invoke() = betaLoadAction(item, scope, first, second, third, ctx)
}
