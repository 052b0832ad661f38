/*
 * When invoked, asks the view model to start a chat for the app's id, passing onOpenChat through
 * unchanged.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.vm.CreateViewModel

internal class StartChatAction(
    private val vm: CreateViewModel,
    private val app: AppItem,
    private val onOpenChat: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.startChat(app.id, onOpenChat)
    }
}
