/*
 * Sends a PATCH that flips one release's published flag on the server.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun adminReleaseTogglePublished(ctx: AdminCtx, r: JsonObject) {
    // A missing published field counts as false, so the first toggle publishes the release.
    ctx.api.patch("/api/admin/releases/${num(r, "id")}", buildJsonObject { put("published", !flag(r, "published", false)) })
}
