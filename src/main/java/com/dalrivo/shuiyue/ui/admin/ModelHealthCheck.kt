/*
 * Suspend callable that POSTs with no body to /api/admin/models/{id}/health, where id is the
 * model's id field, and discards the response.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class ModelHealthCheck(
    private val ctx: AdminCtx,
    private val m: JsonObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        ctx.api.post("/api/admin/models/${num(m, "id")}/health")
    }
}
