/*
 * Chooses between the own-profile and other-user screens by comparing the route id with the
 * observed current user, both backed by the shared social view model. Each callback becomes a
 * route string (app/{id}, follows/{id}/{kind}, profileinfo, dm/{id}/{name}) handled by the other
 * route classes.
 */
package com.dalrivo.shuiyue.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.User
import com.dalrivo.shuiyue.ui.screens.OwnProfileScreen
import com.dalrivo.shuiyue.ui.screens.UserProfileScreen

// 用户资料路由：user/{id}。id 是自己则走 OwnProfileScreen，否则走
// UserProfileScreen。「分享」拼的是 /#/u/{id} 链接。
class ProfileRoute(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val currentUser: State<User?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val userId = entry.arguments?.getLong("id") ?: 0L
        // The userId > 0 check matters because both sides fall back to 0L: with no signed-in user
        // and a missing id argument, 0 == 0 would otherwise open the own profile.
        if (userId > 0 && userId == (currentUser.value?.id ?: 0L)) {
            val u = container.social
            // trimEnd drops trailing slashes so the share link never gets a double slash before
            // /#/u/.
            val baseUrl = "https://www.site.example".trimEnd('/')
            // The follower lambdas capture userId, so it is a remember key and a new id rebuilds
            // them.
            OwnProfileScreen(viewModel = u, userId = userId, shareLink = "$baseUrl/#/u/$userId", onBack = remember(nav) { { nav.popBackStack() } }, onOpenApp = remember(nav) { { id -> nav.navigate("app/$id") } }, onOpenFollowers = remember(nav, userId) { { nav.navigate("follows/$userId/followers") } }, onOpenFollowing = remember(nav, userId) { { nav.navigate("follows/$userId/following") } }, onEditProfile = remember(nav) { { nav.navigate("profileinfo") } }, loadFavorites = remember(container) { { container.repo.favoriteApps() } })
        } else {
            // These callbacks receive the target uid as a parameter, so nav alone is the remember
            // key.
            UserProfileScreen(viewModel = container.social, userId = userId, onBack = remember(nav) { { nav.popBackStack() } }, onOpenApp = remember(nav) { { id -> nav.navigate("app/$id") } }, onOpenDmChat = remember(nav) { { chatUserId, name -> nav.navigate("dm/$chatUserId/${Uri.encode(name)}") } }, onOpenFollowers = remember(nav) { { uid -> nav.navigate("follows/$uid/followers") } }, onOpenFollowing = remember(nav) { { uid -> nav.navigate("follows/$uid/following") } })
        }
    }
}
