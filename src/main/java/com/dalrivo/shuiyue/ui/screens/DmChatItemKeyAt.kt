/*
 * Turns an item-based key function into one that takes an index into items.
 */
package com.dalrivo.shuiyue.ui.screens

internal class DmChatItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
