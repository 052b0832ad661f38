/*
 * Bans one user account from the admin screen: scopeAction runs banRequest in the given scope,
 * with a fixed success message and BanReload as its success callback.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private class BanAction(private val scope: CoroutineScope, private val ctx: AdminCtx, private val tick: MutableIntState, private val u: JsonObject) : () -> Unit {
    override fun invoke() {
        scopeAction(scope = scope, ctx = ctx, okMsg = "已封禁该账号", onSuccess = BanReload(tick = tick)) {
            banRequest(ctx, u)
        }
    }
}
