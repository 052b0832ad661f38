/*
 * Flips a channel's enabled flag by sending the negation of its current value in a PATCH, so a
 * channel read as disabled is sent true.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun toggleChannelEnabled(ctx: AdminCtx, ch: JsonObject) {
    ctx.api.patch("/api/admin/pay-channels/${num(ch, "id")}", buildJsonObject {
        put("enabled", !flag(ch, "enabled"))
    })
}
