/*
 * Packs the chat list's view model, selection, open callback and dialog-target states into a
 * grid-content lambda that the grid can call with its scope.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

/** Fills the chat list grid. */
private class ChatListGridContentLambda(
  private val vm: ChatListViewModel,
  private val selected: SnapshotStateList<Long>,
  private val onOpenChat: (Long) -> Unit,
  private val manage: MutableState<Boolean>,
  private val renameTarget: MutableState<Conversation>,
  private val deleteTarget: MutableState<Conversation>,
) : (LazyGridScope) -> Unit {
  override fun invoke(lg: LazyGridScope) {
    // Every captured value is passed through unchanged, with the grid scope last, so
    // addChatGridItems does all the item emission.
    addChatGridItems(vm, selected, onOpenChat, manage, renameTarget, deleteTarget, lg)
  }
}
