/*
 * Shows the detail screen for one app: invoke reads the app id from the back stack entry, gets an
 * AppDetailViewModel built from the container's repository, and passes it to AppDetailScreen with
 * callbacks that pop back or navigate to the chat and user routes.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.AppDetailScreen
import com.dalrivo.shuiyue.ui.vm.AppDetailViewModel

internal class AppDetailDestination(
    private val nav: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the entry has no arguments bundle, the id is 0, so the view model is then keyed
        // "app-0".
        val appId: Long =
            backStackEntry.arguments?.getLong("id") ?: 0L
        val factory: ViewModelProvider.Factory = viewModelFactory {
            addInitializer(AppDetailViewModel::class) {
                AppDetailViewModel(container.repo, appId)
            }
        }
        // One view model per app id.
        val viewModel: AppDetailViewModel = viewModel<AppDetailViewModel>(
            key = "app-${appId}",
            factory = factory,
        )
        val onBack: () -> Unit = { nav.popBackStack() }
        val onOpenChat: (Long) -> Unit = { id ->
            nav.navigate("chat/" + id) {
                // Pops entries above "main", so backing out of the chat returns to main and not to
                // this detail screen.
                popUpTo("main")
            }
        }
        val onOpenUser: (Long) -> Unit = { id -> nav.navigate("user/" + id) }
        AppDetailScreen(
            viewModel,
            onBack,
            onOpenChat,
            onOpenUser,
        )
    }
}
