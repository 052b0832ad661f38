/*
 * Renders the chat destination. It reads the chat id from the back stack entry, gets a
 * ChatViewModel keyed by that id, and passes ChatScreen three callbacks that navigate back, to an
 * app route or to another chat.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.ChatScreen
import com.dalrivo.shuiyue.ui.vm.ChatViewModel

internal class ChatDestinationContent(
    private val nav: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing arguments bundle gives 0L, and getLong also returns 0 when the key is absent.
        val id = entry.arguments?.getLong("id") ?: 0L
        // The key "chat-5" keeps view models for different chat ids apart within one store owner,
        // and the factory runs only when no view model exists under that key.
        val vm: ChatViewModel = viewModel(
            key = "chat-$id",
            factory = viewModelFactory {
                initializer {
                    ChatViewModel(container.repo, id)
                }
            },
        )
        ChatScreen(
            vm = vm,
            onBack = remember(nav) {
                {
                    nav.popBackStack()
                    // popBackStack returns a Boolean, so the trailing Unit gives the lambda the
                    // type () -> Unit.
                    Unit
                }
            },
            onOpen = remember(nav) {
                { openId: Long ->
                    nav.navigate("app/$openId")
                }
            },
            onChat = remember(nav) {
                { chatId: Long ->
                    nav.navigate("chat/$chatId") {
                        // Pops back to the "main" route before pushing the new chat, keeping
                        // "main" itself, so chats opened from chats don't pile up on the stack.
                        popUpTo("main")
                    }
                }
            }
        )
    }
}
