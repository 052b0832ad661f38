/*
 * Prefetches for the message, appends it to messages, then passes it to fillShown.
 */
package com.dalrivo.shuiyue.ui.vm

import com.dalrivo.shuiyue.data.ChatRoomMessage

internal suspend fun appendRoomMessage(model: ChatRoomViewModel, msg: ChatRoomMessage) {
    model.prefetchMessages(listOf(msg))
    model.messages = model.messages + msg
    model.fillShown(listOf(msg))
}
