/*
 * Renders the random destination by handing the repository and two navigation callbacks to
 * RandomScreen. The back stack entry parameter is not used.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.RandomScreen

internal class RandomDestinationContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // Unlike the chat destination, opening a chat here pushes onto the back stack without
        // popping back to "main".
        RandomScreen(
            repo = container.repo,
            onBack = remember(nav) {
                {
                    nav.popBackStack()
                    // Discards popBackStack's Boolean so the callback has the type () -> Unit.
                    Unit
                }
            },
            onChat = remember(nav) {
                { chatId: Long -> nav.navigate("chat/$chatId") }
            }
        )
    }
}
