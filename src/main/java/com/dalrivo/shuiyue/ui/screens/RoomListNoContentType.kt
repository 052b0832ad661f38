package com.dalrivo.shuiyue.ui.screens

// Default content type for the room list items.
object RoomListNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rooms share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
