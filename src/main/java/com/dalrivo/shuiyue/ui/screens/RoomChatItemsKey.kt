/*
 * Turns a per-message key function into an index-based one by reading items[index] for each
 * lookup.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ChatRoomMessage

class RoomChatItemsKey(
    private val key: (ChatRoomMessage) -> Any,
    private val items: List<ChatRoomMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
