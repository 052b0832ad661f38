/*
 * Maps a room list index to its key through items[index] and the key function.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ChatRoom

class RoomListItemsKey(
    private val key: (ChatRoom) -> Any,
    private val items: List<ChatRoom>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
