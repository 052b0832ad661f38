/*
 * Renders one conversation row of an admin lazy list as an ItemCard filled from a JSON object.
 * "查看记录" launches openConversationDetail on the given coroutine scope, passing the shared detail
 * title, text and busy states with ctx. Delete hands the same object to confirmDeleteConversation
 * on the deleting state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.AdminConversationItem(
    items: List<JsonObject>,
    i: Int,
    coroutineScope: CoroutineScope,
    ctx: AdminCtx,
    detailTitle: MutableState<String>,
    detailText: MutableState<String>,
    detailBusy: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    val c = items[i]
    // The raw mode is kept so that a mode with no MODE_LABEL entry still shows its raw value as
    // the chip. A blank modelName falls back to the default-model label.
    val modeRaw = str(c, "mode")
    ItemCard(
        name = str(c, "title"),
        sub = "${str(c, "userName")} 发起",
        chips = listOf(
            Chip(MODE_LABEL[modeRaw] ?: modeRaw),
            Chip(str(c, "modelName").ifBlank { "默认模型" }),
            Chip("${num(c, "messageCount").adminNum()} 条消息"),
        ),
        metrics = listOf(
            Metric("更新时间", num(c, "updatedAt").adminTime()),
            Metric("会话 ID", "#${num(c, "id")}"),
        ),
        actions = listOf(
            Act("查看记录", Tone.ACCENT,
                onClick = { coroutineScope.openConversationDetail(c, detailTitle, detailText, detailBusy, ctx) },
            ),
        ),
        onDelete = { deleting.confirmDeleteConversation(c) },
    )
}
