/*
 * Click handler that posts a channel's id to the admin pay-channel test endpoint and shows the
 * reply as a toast. While the request runs, testing holds that channel's id. It returns to 0
 * afterwards, whether the call succeeds or throws.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AdminPayTestClick(
    private val ctx: AdminCtx,
    private val ch: JsonObject,
    private val scope: CoroutineScope,
    private val testing: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        testing.value = ch.num("id")
        scope.launch {
            try {
                val j = ctx.api.post("/api/admin/pay-channels/test", buildJsonObject { put("id", ch.num("id")) })
                // A blank message falls back to "已完成", and the toast is flagged as an error
                // whenever ok is false.
                ctx.toast(j.str("message").ifBlank { "已完成" }, !j.flag("ok"))
            } catch (e: Exception) { ctx.toast(e.message ?: "测试失败", true) }
            testing.value = 0L
        }
    }
}
