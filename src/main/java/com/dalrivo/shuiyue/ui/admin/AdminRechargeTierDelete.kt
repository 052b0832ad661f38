/*
 * Issues a DELETE to the admin recharge-tier endpoint for the tier whose encoded id is read from
 * t.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminRechargeTierDelete(private val ctx: AdminCtx, private val t: JsonObject) : suspend () -> Unit {
    override suspend fun invoke() {
        ctx.api.delete("/api/admin/recharge-tiers/${enc(str(t, "id"))}")
    }
}
