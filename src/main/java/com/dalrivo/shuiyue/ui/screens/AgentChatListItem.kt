/*
 * Draws one agent row in the chat list: the agent's avatar, a fixed 8 dp gap, then a rounded
 * surface whose inner content comes from the shared agentBubbleContent lambda.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.data.Repository

/** List item: agent avatar next to a bubble, aligned at the bottom. */
@Composable
internal fun AgentChatListItemRow(
    itemScope: LazyItemScope,
    repo: Repository,
    agent: MutableState<Agent?>,
) {
    // apply makes itemScope the receiver so its item modifiers are in reach; Alignment.Bottom
    // keeps the avatar level with the bubble's bottom edge when the bubble is taller.
    itemScope.apply { Row(verticalAlignment = Alignment.Bottom) {
        // Reading agent.value here makes the row recompose when the agent changes; a null agent is
        // passed on as is.
        AgentAvatar(agent.value, repo)
        Spacer(Modifier.width(8.dp))
        // Corners run top-start, top-end, bottom-end, bottom-start, so only the top-start corner
        // on the avatar side is nearly square at 2 dp.
        Surface(
            shape = RoundedCornerShape(2.dp, 10.dp, 10.dp, 10.dp),
            color = MaterialTheme.colorScheme.surface,
            content = agentBubbleContent,
        )
    } }
}
