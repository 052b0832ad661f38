/*
 * Turns a per-item key function into an index lookup over a list.
 */
package com.dalrivo.shuiyue.ui.screens

private class RoomChatKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
