package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import kotlinx.coroutines.delay

/** 3.5 秒后收起输入中提示。 */
suspend fun hideTypingHintLater(typingHintState: MutableState<Boolean>) {
    try {
        // 3500 ms is the 3.5 seconds the hint stays visible.
        delay(3500)
        setTypingHint(typingHintState, false)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e // leaving the screen cancels the wait: not an error
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
