/*
 * Adapts a per-item key lambda into an index-based lookup over items.
 */
package com.dalrivo.shuiyue.ui.screens

private class ItemKeyFunction(private val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
