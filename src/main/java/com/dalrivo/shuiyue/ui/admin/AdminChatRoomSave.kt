/*
 * Saves a chat room. With an existing room, it PATCHes the path built from that room's id, read
 * through num. Otherwise, it POSTs the payload to create a new room.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class AdminChatRoomSave(
    private val existing: JsonObject?,
    private val ctx: AdminCtx,
    private val payload: JsonObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (existing != null) {
            ctx.api.patch("/api/admin/chat-rooms/${num(existing, "id")}", payload)
        } else {
            ctx.api.post("/api/admin/chat-rooms", payload)
        }
    }
}
