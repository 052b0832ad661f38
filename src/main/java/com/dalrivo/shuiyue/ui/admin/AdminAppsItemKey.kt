/*
 * Adapts a per-item key lambda to index-based lookup over items.
 */
package com.dalrivo.shuiyue.ui.admin

private class AdminAppsItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
