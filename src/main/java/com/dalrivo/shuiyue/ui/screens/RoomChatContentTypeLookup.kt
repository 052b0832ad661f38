/*
 * Turns a per-item content type function into an index lookup over a list.
 */
package com.dalrivo.shuiyue.ui.screens

private class RoomChatContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
