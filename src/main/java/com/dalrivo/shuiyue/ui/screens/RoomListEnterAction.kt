/*
 * Packages entering one room as a no-argument callback that calls vm.enter with the captured room.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.ChatRoom
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

internal class RoomListEnterAction(
    private val vm: ChatRoomViewModel,
    private val room: ChatRoom,
) : () -> Unit {
    override fun invoke() {
        vm.enter(room)
    }
}
