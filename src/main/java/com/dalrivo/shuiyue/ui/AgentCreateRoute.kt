/*
 * Shows the agent creation form backed by a remembered agents view model. On success, the callback
 * takes the new agent's id and navigates to its chat route.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.AgentCreateScreen
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

// 渲染"新建智能体"路由；新建完成后跳转到 agent/{id}，并把 agent/new 从返回栈移除。
internal class AgentCreateRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(self: AnimatedContentScope, entry: NavBackStackEntry) {
        // The instance lives only as long as this composition.
        val am = remember { AgentsViewModel(container.repo) }
        // With inclusive set, Back from the new chat skips the form and returns to whatever
        // preceded it.
        AgentCreateScreen(
            repo = container.repo,
            am = am,
            onBack = { nav.popBackStack() },
            onCreated = {
                nav.navigate("agent/${it.id}") { popUpTo("agent/new") { inclusive = true } }
            },
        )
    }
}
