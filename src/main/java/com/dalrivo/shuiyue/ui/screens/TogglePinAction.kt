/*
 * Binds one conversation to the view model as a no-argument callback that toggles its pin.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

private class TogglePinAction(
  private val vm: ChatListViewModel,
  private val conv: Conversation,
) : () -> Unit {
  override fun invoke() {
          vm.togglePin(conv)
        }
}
