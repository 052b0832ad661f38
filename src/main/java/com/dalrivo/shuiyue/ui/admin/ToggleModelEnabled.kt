/*
 * Works like toggleItemEnabled but is fixed to the models path, PATCHing {"enabled": !current} for
 * the item's id.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun toggleModelEnabled(ctx: AdminCtx, item: JsonObject) {
    // For example, an item with enabled true sends enabled false.
    ctx.api.patch("/api/admin/models/${item.num("id")}", buildJsonObject { put("enabled", !item.flag("enabled")) })
}
