/*
 * Creates a release with POST when existing is null, and otherwise PATCHes the release with that
 * id; it then shows a toast and calls onSaved.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun saveRelease(
    existing: JsonObject?,
    ctx: AdminCtx,
    payload: JsonObject,
    onSaved: () -> Unit,
) {
    try {
        if (existing == null) ctx.api.post("/api/admin/releases", payload)
        else ctx.api.patch("/api/admin/releases/${existing.num("id")}", payload)
        ctx.toast(if (existing == null) "版本已发布" else "版本已更新", false)
        onSaved()
    } catch (e: Exception) {
        ctx.toast(e.message ?: "保存失败", true)
    }
}
