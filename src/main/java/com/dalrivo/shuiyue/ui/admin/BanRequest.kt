/*
 * Posts a ban for the user whose id field fills the path, sending a fixed reason in the JSON body.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun banRequest(ctx: AdminCtx, u: JsonObject) {
    ctx.api.post("/api/admin/users/${u.num("id")}/ban", buildJsonObject {
        put("reason", "管理员封禁")
    })
}
