/*
 * Starts a chat for an app and then replaces itself with that chat. A launched effect asks the
 * repository for a chat and navigates to its route on success. Otherwise it stores an error
 * message, which switches the centered content from a loading box to an error banner.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox

internal class ChatStartDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val appId: Long =
            backStackEntry.arguments?.getLong("id") ?: 0L
        // Empty while the chat is being started; holds the failure text otherwise.
        val errorText: MutableState<String> = remember {
            mutableStateOf("")
        }
        // Keyed on appId, so a recomposition does not restart the request; only a new id does.
        LaunchedEffect(appId) {
            try {
                // runCatching turns any failure of startAppChat into null, which takes the
                // error-text branch, so the catch below only sees exceptions thrown after it, such
                // as from navigate.
                val chat = runCatching { container.repo.startAppChat(appId) }.getOrNull()
                if (chat != null) {
                    nav.navigate("chat/${chat.id}") { popUpTo("main") }
                } else {
                    errorText.value = "无法开始聊天，请稍后再试"
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "网络异常，请稍后重试")
            }
        }
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Blank text means the chat is still being started.
            if (errorText.value.isBlank()) {
                LoadingBox()
            } else {
                ErrorBanner(errorText.value)
            }
        }
    }
}
