package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.data.MessageNotifier
import com.dalrivo.shuiyue.ui.screens.LoginScreen
import com.dalrivo.shuiyue.ui.vm.AuthViewModel

// "login" destination: after a successful login it opens "main" and removes "login" from the back stack.
class DalrivoRootLoginDestination(
    private val factory: AppViewModelFactory, private val nav: NavHostController,
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val vm: AuthViewModel = viewModel(factory = factory)
        val ctx = LocalContext.current
        // The DM notifications run while signed in: the form (after a sign-out) stops them, signing in starts them.
        LaunchedEffect(Unit) { MessageNotifier.refresh(ctx) }
        LoginScreen(vm) {
            MessageNotifier.refresh(ctx)
            nav.navigate("main") {
                // Inclusive pop removes "login" itself, so Back from "main" exits instead of
                // reopening the login form.
                popUpTo("login") { inclusive = true }
                // Keeps a repeated success callback from stacking a second "main".
                launchSingleTop = true
            }
        }
    }
}
