package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AgentMessage

/** Maps a list index to the key of the item at that index. */
class AgentChatItemKey(
    private val key: (AgentMessage) -> Any,
    private val items: List<AgentMessage>,
) : (Int) -> Any {
    /**
     * index must be within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
