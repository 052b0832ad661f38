package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AgentMessage

/** Maps a list index to the content type of the item at that index. */
class AgentChatItemContentType(
    private val contentType: (AgentMessage) -> Any?,
    private val items: List<AgentMessage>,
) : (Int) -> Any? {
    /**
     * index must be within items, which is fixed at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
