/*
 * Deletes one conversation through the admin API, using the row's id field in the path.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

// 删除会话
suspend fun deleteConversation(
    ctx: AdminCtx,
    c: JsonObject,
) {
    ctx.api.delete("/api/admin/conversations/${num(c, "id")}")
}
