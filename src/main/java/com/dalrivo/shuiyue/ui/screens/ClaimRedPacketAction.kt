/*
 * Turns the view model's red packet claim into a callback that takes the packet id.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

fun claimRedPacketAction(vm: ChatRoomViewModel): (Int) -> Unit {
    return { packetId ->
        vm.claimRedPacket(packetId)
    }
}
