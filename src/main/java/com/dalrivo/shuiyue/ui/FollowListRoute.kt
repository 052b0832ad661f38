/*
 * Reads a user id and list kind from the route and shows FollowListScreen on the shared social
 * view model, with back navigation and a jump to any listed user's profile.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.FollowListScreen

// 关注者/关注列表路由：follows/{id}/{kind}。
class FollowListRoute(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id falls back to 0L instead of failing.
        val userId = entry.arguments?.getLong("id") ?: 0L
        // A missing kind defaults to "followers"; ProfileRoute builds these routes with either
        // "followers" or "following".
        val kind = entry.arguments?.getString("kind") ?: "followers"
        val u = container.social
        // Tapping a user pushes user/{uid}, which ProfileRoute handles.
        FollowListScreen(viewModel = u, userId = userId, kind = kind, onBack = remember(nav) { { nav.popBackStack() } }, onOpenUser = remember(nav) { { uid -> nav.navigate("user/$uid") } })
    }
}
