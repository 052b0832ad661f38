/*
 * Sends a PATCH with the given payload to the admin month-card endpoint, addressed by the card's
 * encoded id field.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminMonthCardSave(private val ctx: AdminCtx, private val c: JsonObject, private val payload: JsonObject) : suspend () -> Unit {
    override suspend fun invoke() {
        ctx.api.patch("/api/admin/month-cards/${enc(str(c, "id"))}", payload)
    }
}
