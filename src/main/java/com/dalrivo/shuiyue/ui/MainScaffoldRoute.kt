/*
 * Connects the main scaffold screen to navigation by turning each of its callbacks into a route on
 * the shared NavHostController. The selected tab and the current user come from state objects the
 * caller passes in, so they outlive this route.
 */
package com.dalrivo.shuiyue.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.User
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel

/**
 * The route keeps no state of its own; it reads and writes only the injected states.
 */
class MainScaffoldRoute(
    private val container: AppContainer,
    private val factory: AppViewModelFactory,
    private val nav: NavHostController,
    private val profileVmGlobal: ProfileViewModel,
    private val openGlobalDrawer: () -> Unit,
    private val mainTabState: MutableIntState,
    private val currentUserState: State<User?>
) {
    /**
     * mainTab is read during composition, so onTabChange writing mainTabState recomposes this
     * content with the new tab.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
            // The user-based routes read currentUserState when clicked, not when composed, and
            // fall back to id 0 with no user, e.g. "user/0". The "soon" title is URI-encoded so
            // spaces or slashes can't break the route.
            MainScaffold(
                container = container,
                factory = factory,
                onStartApp = { id -> nav.navigate("startapp/$id") },
                onChat = { id -> nav.navigate("chat/$id") },
                onAgent = { id -> nav.navigate("agent/$id") },
                onNewAgent = { nav.navigate("agent/new") },
                onRandom = { nav.navigate("random") },
                onLevel = { nav.navigate("level") },
                onFavorites = { nav.navigate("favorites") },
                onProfileInfo = { nav.navigate("profileinfo") },
                onInvite = { nav.navigate("invite") },
                onWallet = { nav.navigate("wallet") },
                onCharacters = { nav.navigate("characters") },
                onSettings = { nav.navigate("settings") },
                onPreferences = { nav.navigate("preferences") },
                onChatRoom = { nav.navigate("chatroom") },
                onSoon = { title -> nav.navigate("soon/${Uri.encode(title)}") },
                onLogout = { logout(profileVmGlobal, nav) },
                onOpenDrawer = openGlobalDrawer,
                mainTab = mainTabState.intValue,
                onTabChange = { mainTabState.intValue = it },
                onFollowing = { nav.navigate("follows/${currentUserState.value?.id ?: 0L}/following") },
                onFollowers = { nav.navigate("follows/${currentUserState.value?.id ?: 0L}/followers") },
                onDm = { nav.navigate("dm") },
                onProfile = { nav.navigate("user/${currentUserState.value?.id ?: 0L}") },
                onMatch = { nav.navigate("match") },
                onUser = { id -> nav.navigate("user/$id") }
            )
    }

    // After logout, clears the whole back stack and shows the login screen.
    private fun logout(model: ProfileViewModel, nav: NavHostController) {
        // Navigation runs only when the view model invokes this callback.
        model.logout {
            nav.navigate("login") {
                // popUpTo(0) inclusive removes every entry, the graph root too, so Back from login
                // can't reach signed-in screens.
                popUpTo(0) { inclusive = true }
                // Stops a second login entry stacking if one is on top.
                launchSingleTop = true
            }
        }
    }
}
