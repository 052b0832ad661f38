/*
 * Keeps one global error text in Compose state, so observing UI updates when show or clear changes
 * it.
 */
package com.dalrivo.shuiyue.data

import androidx.compose.runtime.mutableStateOf

/**
 * 全局错误消息，供界面观察显示。
 */
object ErrorBus {
    private val messageState = mutableStateOf("")

    var message: String
        get() = messageState.value
        private set(value) { messageState.value = value }

    fun show(text: String?) {
        val t =
            (text ?: "")
                .trim()
        // Null or blank input returns early and leaves the current message unchanged.
        if (t.isEmpty()) return

        // 忽略 Compose 退出时的正常取消日志
        if (t.contains("left the composition")) return
        if (t.contains("CancellationException") || t.contains("was cancelled")) return

        message = t
    }

    fun clear() { message = "" }
}
