/*
 * Turns an item-based contentType function into one that takes an index into items; an
 * out-of-range index throws.
 */
package com.dalrivo.shuiyue.ui.screens

internal class DmChatItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
