/*
 * Flips the enabled flag of the admin resource named by path, PATCHing only the inverted value for
 * the item's id.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun toggleItemEnabled(ctx: AdminCtx, path: String, item: JsonObject) {
    // The new value comes from the local copy, so an outdated item sends the opposite of its old
    // state.
    ctx.api.patch("/api/admin/$path/${item.num("id")}", buildJsonObject { put("enabled", !item.flag("enabled")) })
}
