/*
 * Adapts betaListItems into a LazyListScope builder that can be passed directly as lazy list
 * content. Each constructor argument is forwarded unchanged and in declaration order, with the
 * list scope added last.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaListItems(
    private val betas: List<JsonObject>,
    private val item: JsonObject,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val tick: MutableIntState,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val state3: MutableState<Any?>,
    private val tick1: MutableIntState,
    private val state4: MutableState<Any?>,
) : (LazyListScope) -> Unit {
    /**
     * Several parameters share the type MutableState<Any?>, so swapping two of them still
     * compiles; keep this order aligned with betaListItems.
     */
    override fun invoke(listScope: LazyListScope) = betaListItems(betas, item, state, state1, tick, scope, ctx, state3, tick1, state4, listScope)
}
