/*
 * Wraps a per-item key function as a lookup by index into items.
 */
package com.dalrivo.shuiyue.ui.screens

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
