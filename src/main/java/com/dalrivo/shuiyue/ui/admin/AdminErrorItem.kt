/*
 * Renders one reported error as an ItemCard in an admin lazy list, filled from a JSON object with
 * fallbacks for blank fields. The stack action writes a title and text pair into the shared
 * nullable detail state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.AdminErrorItem(
    items: List<JsonObject>,
    i: Int,
    detail: MutableState<Pair<String, String>?>,
) {
    // Blank platform falls back to "android" in both the badge and the chip. A blank username
    // shows the not-logged-in label instead of "@name".
    val e = items[i]
    // A missing userId key is treated as JsonNull, so both an absent and an explicit null id show
    // "—". The detail text joins device, version, platform, time and the raw stack, separated by
    // newlines.
    ItemCard(
        name = str(e, "message").ifBlank { "(无标题)" },
        sub = str(e, "device").ifBlank { "未知设备" },
        badge = {
            InitialBadge(str(e, "platform").ifBlank { "android" }, Tone.WARN, 38.dp)
        },
        chips = listOf(
            Chip(str(e, "platform").ifBlank { "android" }),
            Chip("v${str(e, "version").ifBlank { "-" }}"),
            Chip(str(e, "username").let { if (it.isNotBlank()) "@$it" else "未登录" }),
        ),
        metrics = listOf(
            Metric("上报时间", num(e, "createdAt").adminTime()),
            Metric("用户 ID", if ((e["userId"] ?: JsonNull) !is JsonNull) num(e, "userId").toString() else "—"),
        ),
        actions = listOf(
            Act("查看堆栈", Tone.ACCENT,
                onClick = {
                    detail.value =
                        str(e, "message").ifBlank { "错误详情" } to
                            "${str(e, "device")}\n版本 ${str(e, "version")}  平台 ${str(e, "platform")}\n时间 ${num(e, "createdAt").adminTime()}\n\n${str(e, "stack")}"
                },
            ),
        ),
    )
}
