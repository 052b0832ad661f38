/*
 * Builds a click callback that opens a chat with the thread's user, passing their id and display
 * name.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.DmThread

internal fun dmOpenChatAction(
    thread: DmThread,
    onOpenChat: (Long, String) -> Unit
): () -> Unit = {
    onOpenChat(
        thread.user.id,
        thread.user.nickname.ifBlank { thread.user.username }
    )
}
