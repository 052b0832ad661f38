/*
 * Lifts the ban on one user account: scopeAction runs unbanRequest in the given scope, with a
 * fixed success message and UnbanReload as its success callback.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private class UnbanAction(private val scope: CoroutineScope, private val ctx: AdminCtx, private val tick: MutableIntState, private val u: JsonObject) : () -> Unit {
    override fun invoke() {
        scopeAction(scope = scope, ctx = ctx, okMsg = "已解除封禁", onSuccess = UnbanReload(tick = tick)) {
            unbanRequest(ctx, u)
        }
    }
}
