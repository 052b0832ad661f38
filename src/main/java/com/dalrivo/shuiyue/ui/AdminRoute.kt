/*
 * Renders the admin route by giving AdminRoot the container's admin API, the current session token
 * and an exit callback that pops the back stack.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.admin.AdminRoot

// 渲染"管理员"路由；嵌入 admin.AdminRoot 并传入当前会话 token。
internal class AdminRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(self: AnimatedContentScope, entry: NavBackStackEntry) {
        // The token is read from the session each time this composable runs.
        AdminRoot(
            api = container.admin,
            onExit = { nav.popBackStack() },
            sessionToken = container.session.token,
        )
    }
}
