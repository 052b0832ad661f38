package com.dalrivo.shuiyue.ui.screens

/** Maps a list index to the content type of the item at that index. */
class AgentChatItemContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    /**
     * index must be within items, which is fixed at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
