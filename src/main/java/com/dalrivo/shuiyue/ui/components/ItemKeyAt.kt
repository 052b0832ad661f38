/*
 * Maps a list position to the key computed for the item at that position.
 */
package com.dalrivo.shuiyue.ui.components

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
