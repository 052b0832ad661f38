/*
 * When m exists, sends the payload as a PATCH to m's id. Otherwise it POSTs the payload to create
 * a new voice model.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun saveVoiceModel(
    m: JsonObject?,
    ctx: AdminCtx,
    payload: JsonObject
) {
    if (m != null) ctx.api.patch("/api/admin/voice-models/${num(m, "id")}", payload)
    else ctx.api.post("/api/admin/voice-models", payload)
}
