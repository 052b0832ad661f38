/*
 * Maps a grid index to the key the given function computes for that conversation.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Conversation

internal class ConversationGridKey(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
