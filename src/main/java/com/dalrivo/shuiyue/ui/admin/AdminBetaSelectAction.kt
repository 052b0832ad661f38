/*
 * Zero-argument callback that binds name, scope, ctx, item and tick, so that each call runs
 * betaSelectAction with them wherever a () -> Unit is expected.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaSelectAction(
    private val name: String,
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val item: JsonObject,
    private val tick: MutableIntState
) : () -> Unit {
    override fun invoke() = betaSelectAction(name, scope, ctx, item, tick)
}
