/*
 * Sends the auth-settings payload as a PATCH and reports the outcome with a toast.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AdminAuthPageSave(
    private val ctx: AdminCtx,
    private val payload: JsonObject,
    private val tick: MutableIntState,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ctx.api.patch("/api/admin/auth-settings", payload)
            ctx.toast("配置已保存", false)
            // This line runs only when the PATCH returns normally, so the tick moves, for example
            // from 3 to 4, only after a successful save.
            setAdminAuthPageTick(tick, adminAuthPageTick(tick) + 1)
        } catch (e: Exception) {
            ctx.toast(e.message ?: "保存失败", true)
        }
        // This runs after both the success and failure paths, so the saving flag is cleared either
        // way.
        setAdminAuthPageSaving(saving, false)
    }
}
