/*
 * Fetches a user's conversations into convData, or shows the error message as a toast, using a
 * fallback text when the message is null.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal suspend fun loadConversations(
    ctx: AdminCtx,
    u: JsonObject,
    convData: MutableState<List<JsonObject>>,
    convLoading: MutableState<Boolean>
) {
    try {
        convData.value = ctx.api.getObject("/api/admin/users/${u.num("id")}/conversations").list("conversations")
    } catch (e: Exception) {
        ctx.toast(e.message ?: "加载失败", true)
    }
    // This runs after both outcomes, so loading ends on failure too; on failure convData keeps its
    // previous value.
    convLoading.value = false
}
