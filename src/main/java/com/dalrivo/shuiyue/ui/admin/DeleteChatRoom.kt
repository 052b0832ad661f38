/*
 * Sends a DELETE request for one room, placing its id field into the admin chat-rooms path.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun deleteChatRoom(ctx: AdminCtx, r: JsonObject) {
    ctx.api.delete("/api/admin/chat-rooms/${num(r, "id")}")
}
