/*
 * Posts the model's id, baseUrl and modelId to the test endpoint, shows a toast describing the
 * outcome, then resets the shared testing id.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ModelTestCall(
    private val ctx: AdminCtx,
    private val m: JsonObject,
    private val testing: MutableState<Long>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val resp =
                ctx.api.post(
                    "/api/admin/models/test",
                    buildJsonObject {
                        put("id", num(m, "id"))
                        put("baseUrl", str(m, "baseUrl"))
                        put("modelId", str(m, "modelId"))
                    },
                )
            // A true ok field counts as success; the reply is cut to 16 characters, so a
            // 40-character reply shows only its first 16.
            if (flag(resp, "ok")) {
                ctx.toast("连通正常，耗时 ${num(resp, "elapsedMs")}ms，回复「${str(resp, "reply").take(16)}」", false)
            } else {
                ctx.toast("连通失败：${str(resp, "message")}", true)
            }
        } catch (e: Exception) {
            ctx.toast(e.message ?: "测试失败", true)
        }
        // Reached after success, reported failure and caught exceptions alike, so 0 means no test
        // is running.
        testing.value = 0L
    }
}
