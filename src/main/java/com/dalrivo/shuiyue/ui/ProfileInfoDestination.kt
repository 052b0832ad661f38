/*
 * Shows the profile info screen as a navigation destination, with the shared repository and
 * session, a factory-built auth view model, and back, wallet and logout actions. Logout runs
 * through the ProfileViewModel passed in from outside. The jump to login lives in the callback
 * handed to logout, so it happens only if and when logout invokes it.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.ProfileInfoScreen
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel

internal class ProfileInfoDestination(
    private val factory: AppViewModelFactory,
    private val container: AppContainer,
    private val nav: NavHostController,
    private val profileVmGlobal: ProfileViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val vm: AuthViewModel = viewModel(factory = factory)
        ProfileInfoScreen(
            repo = container.repo,
            session = container.session,
            vm = vm,
            onBack = { nav.popBackStack() },
            onOpenWallet = { nav.navigate("wallet") },
            onLogout = {
                profileVmGlobal.logout {
                    // Clear the whole back stack before showing login
                    nav.navigate("login") {
                        // Popping up to id 0 inclusively removes every entry, so back from login
                        // cannot return here.
                        popUpTo(0) { inclusive = true }
                        // Keeps a second login copy from stacking on top if this navigation fires
                        // twice.
                        launchSingleTop = true
                    }
                }
            },
        )
    }
}
