/*
 * Adapts a per-item contentType lambda to index-based lookup over items.
 */
package com.dalrivo.shuiyue.ui.admin

private class AdminAppsItemContentType(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
