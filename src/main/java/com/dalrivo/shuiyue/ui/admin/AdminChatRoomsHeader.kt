/*
 * Renders the chat-room section header with the current room count and a button that only sets
 * creating to true.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.AdminChatRoomsHeader(
    rooms: MutableState<List<JsonObject>>,
    creating: MutableState<Boolean>,
) {
    // The count comes from rooms.value, so the header recomposes whenever the room list is
    // replaced.
    AdminSection("聊天室", "${rooms.value.size}") {
        PrimaryButton(text = "新建聊天室", onClick = { creating.value = true })
    }
}
