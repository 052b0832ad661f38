package com.dalrivo.shuiyue.ui.screens

// Default content type for the message list items.
object RoomChatNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
