/*
 * Renders one chat row for a lazy list: an optional centered time label, then the message bubble.
 * The row's message is picked from items by index, but its predecessor is looked up in the current
 * messagesState list, so the time gap is measured against the shared message state. The agent
 * handed to MessageBubble is read from agentState at composition time.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.AgentDto
import com.dalrivo.shuiyue.data.AgentMessage
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.Text

private class AgentChatItem(
    private val items: List<AgentMessage>,
    private val messagesState: MutableState<List<AgentMessage>>,
    private val session: SessionStore,
    private val myAvatarUrl: String?,
    private val myName: String,
    private val repo: Repository,
    private val agentState: MutableState<AgentDto?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
    {
        val msg = items[index]
        val messages = messagesState.value
        // indexOf matches by equality and returns the first hit; if msg is first (0) or absent
        // (-1), prev is null and the time label is always shown.
        val prev = messages.indexOf(msg).let { if (it > 0) messages[it - 1] else null }
        // Show a time label when more than five minutes passed since the previous message
        val showTime = prev == null || (msg.createdAt - prev.createdAt) > 5L * 60L
        Column {
            // Example: timestamps 1000 and 1400 differ by 400, over 300, so a label appears; a gap
            // of exactly 300 shows none.
            if (showTime) {
                Text(
                    formatChatTime(msg.createdAt),
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            MessageBubble(
                msg,
                session,
                agentState.value,
                myAvatarUrl,
                myName,
                repo
            )
        }
    }
}
