/*
 * Binds one conversation to the view model as a no-argument callback that archives it.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

private class ArchiveAction(
  private val vm: ChatListViewModel,
  private val conv: Conversation,
) : () -> Unit {
  override fun invoke() {
          vm.archive(conv)
        }
}
