/*
 * Toggles an app's status through scopeAction, patching the status and then incrementing tick as
 * the reload.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private fun AdminAppToggleAction(
    app: JsonObject,
    scope: CoroutineScope,
    ctx: AdminCtx,
    tick: MutableIntState,
) {
    // Any status other than exactly "published" counts as unpublished, so it toggles to published.
    val published = app.str("status") == "published"
    // Flip between published and draft
    val next = if (published) "draft" else "published"
    scope.scopeAction(ctx, if (next == "draft") "已下架" else "已上架",
        reload = { adminAppsPageReload(tick) }) {
        patchAppStatus(ctx, app, next)
    }
}
