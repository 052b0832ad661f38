/*
 * Renders one conversation grid cell as a ConversationCard and routes its actions. A tap toggles
 * the conversation's id in the shared selection list while manage mode is on, and opens the chat
 * otherwise. Pin and archive go straight to the view model, while rename and delete only store the
 * conversation in state holders for other code to act on.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

internal class ConversationGridItem(
    private val items: List<Conversation>,
    private val selected: SnapshotStateList<Long>,
    private val onOpenChat: (Conversation) -> Unit,
    private val vm: ChatListViewModel,
    private val manageState: MutableState<Boolean>,
    private val renameTargetState: MutableState<Conversation?>,
    private val deleteTargetState: MutableState<Conversation?>,
) {
    @Composable
    operator fun invoke(`$this$item`: LazyGridItemScope, index: Int) {
    val conversation = items[index]
    // A delegated read of the manage flag, so the cell recomposes when manage mode changes and the
    // click lambda sees the current value.
    val isManaging by manageState
    ConversationCard(
        c = conversation,
        managing = isManaging,
        selected = selected.contains(conversation.id),
        onClick = { if (isManaging) { if (selected.contains(conversation.id)) selected.remove(conversation.id) else selected.add(conversation.id) } else onOpenChat(conversation) },
        onPin = { vm.togglePin(conversation) },
        onRename = { renameTargetState.value = conversation },
        onArchive = { vm.archive(conversation) },
        onDelete = { deleteTargetState.value = conversation }
    )
    }
}
