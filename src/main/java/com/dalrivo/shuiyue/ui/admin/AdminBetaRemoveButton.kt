/*
 * Composable remove button for a single beta entry. Each click calls setBeta with false for the
 * bound item, using the scope, ctx and tick captured at construction.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminBetaRemoveButton(
    private val scope: CoroutineScope,
    private val ctx: AdminCtx,
    private val item: JsonObject,
    private val tick: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = SoftButton("移出", Tone.NEUTRAL) { setBeta(scope, ctx, tick, item, false) }
}
