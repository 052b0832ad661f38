/*
 * Saves a recharge tier as one suspend call: a non-null tier is updated by PATCH on its encoded
 * id, while null creates a new one by POST.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminRechargeTierSave(private val ctx: AdminCtx, private val tier: JsonObject?, private val payload: JsonObject) : suspend () -> Unit {
    override suspend fun invoke() {
        if (tier != null) ctx.api.patch("/api/admin/recharge-tiers/${enc(str(tier, "id"))}", payload)
        else ctx.api.post("/api/admin/recharge-tiers", payload)
    }
}
