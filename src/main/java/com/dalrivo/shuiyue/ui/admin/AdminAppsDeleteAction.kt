/*
 * Deletes an app with a DELETE request to its admin path, keyed by its id.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private suspend fun deleteApp(ctx: AdminCtx, app: JsonObject) {
    ctx.api.delete("/api/admin/apps/${app.num("id")}")
}
