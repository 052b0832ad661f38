/*
 * Reads the chat partner's id and encoded name from the back-stack entry and opens DmChatScreen on
 * the shared social view model, with callbacks that go back or push a user profile route.
 */
package com.dalrivo.shuiyue.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.DmChatScreen

// DM 聊天路由：dm/{id}/{name}。
class DmChatRoute(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val userId = entry.arguments?.getLong("id") ?: 0L
        // The name is decoded because the callers build this route with Uri.encode(name), so a
        // name containing spaces or slashes still arrives as one path segment.
        val name = Uri.decode(entry.arguments?.getString("name") ?: "")
        val u = container.social
        // remember(nav) keeps the same lambda instances across recompositions while nav is
        // unchanged.
        DmChatScreen(viewModel = u, userId = userId, username = name, onBack = remember(nav) { { nav.popBackStack() } }, onOpenUser = remember(nav) { { uid -> nav.navigate("user/$uid") } })
    }
}
