/*
 * Renders the button that sends a red packet built from the typed total and count, then sets
 * redOpen to false.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

@Composable
fun RedPacketSendButton(
    vm: ChatRoomViewModel,
    redTotal: MutableState<String>,
    redCount: MutableState<String>,
    redOpen: MutableState<Boolean>,
) {
    TextButton(onClick = {
        val amount = redTotal.value.toIntOrNull() ?: 0
        val count = redCount.value.toIntOrNull() ?: 0
        vm.sendRedPacket(amount, count)
        redOpen.value = false
    }) { Text("塞进红包") }
}
