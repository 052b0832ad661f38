/*
 * Saves an edited app. With an existing app it PATCHes that app's id path. Otherwise it POSTs the
 * same payload to create a new one.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

/** 编辑保存动作：有 app 走 PATCH 更新，无则走 POST 创建 */
private class AdminAppSaveAction(
    private val app: JsonObject?,
    private val ctx: AdminCtx,
    private val payload: JsonObject,
) {
    suspend operator fun invoke() {
        if (app != null) ctx.api.patch("/api/admin/apps/${app.num("id")}", payload)
        else ctx.api.post("/api/admin/apps", payload)
    }
}
