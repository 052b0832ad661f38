/*
 * Sends a PATCH with the given payload to the admin gift-pack endpoint, addressed by the pack's
 * encoded id field.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminGiftPackSave(private val ctx: AdminCtx, private val g: JsonObject, private val payload: JsonObject) : suspend () -> Unit {
    override suspend fun invoke() {
        ctx.api.patch("/api/admin/gift-packs/${enc(str(g, "id"))}", payload)
    }
}
