/*
 * Marks a payment channel as default by sending a PATCH with isDefault true to that channel's id
 * path.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun setDefaultChannel(ctx: AdminCtx, ch: JsonObject) {
    ctx.api.patch("/api/admin/pay-channels/${num(ch, "id")}", buildJsonObject { put("isDefault", true) })
}
