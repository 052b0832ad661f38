/*
 * Sends a PATCH that sets an app's status to next, building the path from the app's "id" field.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun patchAppStatus(ctx: AdminCtx, app: JsonObject, next: String) {
    ctx.api.patch("/api/admin/apps/${app.num("id")}", buildJsonObject { put("status", next) })
}
