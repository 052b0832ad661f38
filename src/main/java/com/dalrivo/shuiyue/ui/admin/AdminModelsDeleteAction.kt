/*
 * Wraps a delete request as a suspend callable that sends DELETE to /api/admin/{path}/{id} and
 * ignores any response.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class AdminModelsDeleteAction(
    private val ctx: AdminCtx,
    private val path: String,
    private val item: JsonObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The id comes from the item's id field, so path "models" with id 7 yields
        // /api/admin/models/7.
        ctx.api.delete("/api/admin/${path}/${num(item, "id")}")
    }
}
