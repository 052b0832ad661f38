/*
 * Posts an unban for the user whose id field fills the path, passing no body.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun unbanRequest(ctx: AdminCtx, u: JsonObject) {
    ctx.api.post("/api/admin/users/${u.num("id")}/unban")
}
