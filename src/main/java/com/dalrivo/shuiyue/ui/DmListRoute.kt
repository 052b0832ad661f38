/*
 * Shows the DM conversation list from the shared social view model and turns a chosen conversation
 * into a dm/{id}/{name} route.
 */
package com.dalrivo.shuiyue.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.DmListScreen

// DM 会话列表路由。
class DmListRoute(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val u = container.social
        // Encoding the name keeps characters such as "/" from splitting the route; DmChatRoute
        // decodes it back.
        DmListScreen(viewModel = u, onBack = remember(nav) { { nav.popBackStack() } }, onOpenChat = remember(nav) { { id, name -> nav.navigate("dm/$id/${Uri.encode(name)}") } })
    }
}
