/*
 * Shows the chat room as a navigation destination. Its view model is built by the shared factory,
 * the drawer callback comes from the caller, and back and user-profile actions go through the nav
 * controller.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.ui.screens.ChatRoomScreen
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

internal class ChatRoomDestination(
    private val factory: AppViewModelFactory,
    private val openGlobalDrawer: () -> Unit,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val vm: ChatRoomViewModel = viewModel(factory = factory)
        ChatRoomScreen(
            vm = vm,
            openDrawer = openGlobalDrawer,
            onBack = { nav.popBackStack() },
            onOpenUser = { uid -> nav.navigate("user/$uid") },
        )
    }
}
