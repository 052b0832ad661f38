package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

// Updates an existing node, or creates one when no node is given.
internal suspend fun saveAdminNode(node: JsonObject?, ctx: AdminCtx, payload: JsonObject) {
    // A given node is patched at its id path; without one, a new node is posted.
    if (node != null) {
        ctx.api.patch("/api/admin/nodes/" + num(node, "id"), payload)
    } else {
        ctx.api.post("/api/admin/nodes", payload)
    }
}

/**
 * Only the node's id is read to build the path.
 */
internal suspend fun deleteAdminNode(ctx: AdminCtx, node: JsonObject) {
    ctx.api.delete("/api/admin/nodes/" + num(node, "id"))
}
