/*
 * Moves a release to the stable channel by PATCHing only its channel field, and exceptions from
 * the request reach the caller.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun setReleaseChannelStable(ctx: AdminCtx, release: JsonObject) {
    ctx.api.patch("/api/admin/releases/${release.num("id")}", buildJsonObject { put("channel", "stable") })
}
