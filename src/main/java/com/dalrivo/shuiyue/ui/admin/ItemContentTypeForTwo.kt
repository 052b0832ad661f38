/*
 * Index-to-content-type adapter: fetches items[index] and returns whatever the content-type
 * function gives for it.
 */
package com.dalrivo.shuiyue.ui.admin

private class ItemContentTypeForTwo(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
