/*
 * Adapts a per-item content-type function to a position-based one by reading items[index] first.
 */
package com.dalrivo.shuiyue.ui.components

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
