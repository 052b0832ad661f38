/*
 * Shows the admin detail view for one conversation. It sets the title from the row right away,
 * clears the old text and marks the view busy. A coroutine then fetches the conversation, its
 * owner and its messages and builds one readable text block from them. A module-level counter tags
 * each open, so an older fetch that finishes late never overwrites the text or busy flag of a
 * newer one.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.obj
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Increments on every open; a fetch only writes its result while it is still the latest one.
private var detailRequestSeq = 0

// 打开会话详情（拉取消息与发起人，格式化为可读文本）
fun openConversationDetail(
    c: JsonObject,
    scope: CoroutineScope,
    detailTitle: MutableState<String?>,
    detailText: MutableState<String?>,
    detailBusy: MutableState<Boolean>,
    ctx: AdminCtx,
) {
    detailTitle.value = str(c, "title")
    detailText.value = null
    detailBusy.value = true
    // The counter is incremented before the launch, so each call captures its own number; opening
    // twice gives 1 then 2, and only request 2 may write.
    val seq = ++detailRequestSeq
    scope.launch {
        try {
            val res = ctx.api.getObject("/api/admin/conversations/${num(c, "id")}")
            val conv = obj(res, "conversation")
            val owner = res["owner"] as? JsonObject
            val messages = list(res, "messages")
            val sb = StringBuilder()
            // A missing owner object is shown as a deleted-user label rather than failing.
            sb.append("用户：").append(owner?.let { str(it, "nickname") } ?: "已删除用户")
            // A mode not found in MODE_LABEL falls back to the raw mode string.
            sb.append("\n\u6a21\u5f0f\uff1a").append(MODE_LABEL[str(conv, "mode")] ?: str(conv, "mode"))
            sb.append("\n\u6a21\u578b\uff1a").append(str(conv, "modelName"))
            sb.append("\n\u6d88\u606f\uff1a").append(messages.size).append(" \u6761\n")
            if (messages.isEmpty()) sb.append("\n该会话没有消息")
            for (m in messages) {
                // User turns use the owner's nickname, or the username if the nickname is blank,
                // or a generic user label if there is no owner. Other turns use the model name, or
                // "AI" if that name is blank or missing.
                val who =
                    if (str(m, "role") == "user") (owner?.let {
                        str(it, "nickname")?.ifBlank { str(it, "username") }
                    } ?: "用户")
                    else (str(m, "model")?.ifBlank { null } ?: "AI")
                sb.append("\n──────────\n")
                    .append(who)
                    .append("  ")
                    .append(adminTime(num(m, "createdAt")))
                // Messages whose status is error get a failure tag after the timestamp.
                if (str(m, "status") == "error") sb.append("  [失败]")
                sb.append("\n")
                    .append(str(m, "content"))
                    .append("\n")
            }
            if (seq == detailRequestSeq) detailText.value = sb.toString()
        } catch (e: Exception) {
            // A null exception message leaves just the failure prefix.
            if (seq == detailRequestSeq) detailText.value = "加载失败：" + (e.message ?: "")
        }
        // Reached after success or a caught exception, so the latest request clears the busy flag either way.
        if (seq == detailRequestSeq) detailBusy.value = false
    }
}
