/*
 * Callback that takes a picked JsonObject and passes it to betaSwitchB, after the bound scope,
 * ctx, item, both state holders and tick.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaSwitchB(
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val item: JsonObject,
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
    private val tick: MutableIntState
) : (JsonObject) -> Unit {
    /**
     * Only picked changes between calls; every other argument is fixed when the object is built.
     */
    override fun invoke(picked: JsonObject) = betaSwitchB(scope, ctx, item, first, second, tick, picked)
}
