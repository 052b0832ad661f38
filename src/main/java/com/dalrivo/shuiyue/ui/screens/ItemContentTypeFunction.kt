/*
 * Adapts a per-item content-type lambda into an index-based lookup over items.
 */
package com.dalrivo.shuiyue.ui.screens

private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
