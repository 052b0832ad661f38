/*
 * Appends one message to the chat list, clears the typing hint and scrolls to the end, reporting
 * failures through ErrorBus instead of throwing.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.MatchMessage
import kotlinx.coroutines.CoroutineScope

/** 把一条消息追加到聊天记录并滚到底。 */
internal fun appendMessage(
    message: MatchMessage,
    messagesState: MutableState<List<MatchMessage>>,
    typingHintState: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    try {
        // `+` builds a new list, so the state gets a new value, and duplicates are not checked.
        setMessages(messagesState, getMessages(messagesState) + message)
        // 收到消息，输入中状态立刻收起
        setTypingHint(typingHintState, false)
        // Runs after the update, so scrollToEnd reads the list that already contains the message.
        scrollToEnd(scope, listState, messagesState)
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
