/*
 * Same index-to-content-type mapping, applying contentType to the item at position i.
 */
package com.dalrivo.shuiyue.ui.admin

private class ContentTypeLookup2(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
