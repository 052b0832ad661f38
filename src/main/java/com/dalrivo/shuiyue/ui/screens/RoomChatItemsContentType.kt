/*
 * Adapts a per-message content-type function to the index-based lookup a lazy list uses, reading
 * items[index] on each call.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ChatRoomMessage

class RoomChatItemsContentType(
    private val contentType: (ChatRoomMessage) -> Any?,
    private val items: List<ChatRoomMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
