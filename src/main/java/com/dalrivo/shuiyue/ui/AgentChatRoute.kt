/*
 * Opens a chat with one agent. The agent id comes from the back-stack entry, and an agents view
 * model is built for the chat. The screen receives the repository and session, plus the current
 * user's display name and avatar. Both leaving and deleting the agent return to the previous
 * screen.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.User
import com.dalrivo.shuiyue.ui.screens.AgentChatScreen
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

// 渲染"智能体对话"路由；从 entry 解析 agent ID，复用 currentUserState 拼出昵称与头像传给屏幕。
internal class AgentChatRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val currentUserState: State<User?>,
) {
    @Composable
    operator fun invoke(self: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric id falls back to 0, so "abc" gives 0L.
        val agentId = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        // remember keeps this plain AgentsViewModel across recompositions only; it is not
        // registered with a ViewModelStore.
        val am = remember { AgentsViewModel(container.repo) }
        // A null user or null nickname gives an empty name rather than the username.
        AgentChatScreen(
            repo = container.repo, session = container.session,
            agentId = agentId,
            // 昵称为空白时退回用户名
            myName = currentUserState.value?.nickname?.let { nick ->
                nick.ifBlank { currentUserState.value?.username ?: "" }
            } ?: "",
            myAvatar = currentUserState.value?.avatarUrl,
            vm = am,
            onBack = { nav.popBackStack() },
            onDeleted = { nav.popBackStack() },
        )
    }
}
