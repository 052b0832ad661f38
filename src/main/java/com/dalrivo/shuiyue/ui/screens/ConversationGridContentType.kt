/*
 * Adapts a per-conversation content-type function to index lookups, reading the conversation at
 * each index of the given list.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Conversation

internal class ConversationGridContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
