/*
 * Creates or updates a model through the admin API: it PATCHes by id when a model is given,
 * otherwise it POSTs.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun saveModel(m: JsonObject?, ctx: AdminCtx, payload: JsonObject) {
        if (m != null) ctx.api.patch("/api/admin/models/${m.num("id")}", payload) else ctx.api.post("/api/admin/models", payload)
}
