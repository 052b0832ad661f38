/*
 * Handles a tap on one conversation: it toggles that conversation's selection in manage mode, and
 * otherwise opens its chat.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalrivo.shuiyue.data.Conversation

private class ConversationClickAction(
  private val selected: SnapshotStateList<Long>,
  private val conv: Conversation,
  private val onOpenChat: (Long) -> Unit,
  private val manage: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
                    if (manage.value) {
                      // remove returns false when the id was absent, so one tap deselects a
                      // selected id or adds an unselected one.
                      if (!selected.remove(conv.id)) selected.add(conv.id)
                    } else {
                      onOpenChat(conv.id)
                    }
                  }
}
