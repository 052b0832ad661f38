package com.dalrivo.shuiyue.ui.screens

/** Maps a list index to the key of the item at that index. */
class AgentChatItemKey(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    /**
     * index must be within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
