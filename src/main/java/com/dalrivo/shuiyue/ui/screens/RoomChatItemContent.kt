/*
 * Draws one message row of a lazy list: it takes the message at index, checks who sent it, and
 * passes it to ChatBubble with callbacks tied to the view model and to shared screen state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ChatRoomMessage
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

@Composable
fun LazyItemScope.RoomChatItemContent(
    index: Int,
    items: List<ChatRoomMessage>,
    vm: ChatRoomViewModel,
    onOpenUser: (Int) -> Unit,
    text: MutableState<String>,
    previewUrl: MutableState<String?>,
) {
    val m = items[index]
    // A message counts as the user's own only when its sender id equals the view model's current
    // user id.
    val mine = m.userId == vm.myUserId
    // Prefer the displayed (e.g. translated) text over the raw message content
    val content = vm.shown[m.id] ?: m.content
    // Edits from the bubble overwrite the shared text state, and an image tap stores its URL in
    // previewUrl.
    ChatBubble(
        m, mine, content, vm::translate,
        onTextChange = { text.value = it },
        onSend = vm::send,
        onImagePreview = { u -> previewUrl.value = u },
        onOpenUser = onOpenUser,
    )
}
