/*
 * Maps a room list index to its content type by applying the function to items[index].
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ChatRoom

class RoomListItemsContentType(
    private val contentType: (ChatRoom) -> Any?,
    private val items: List<ChatRoom>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
