/*
 * Resolves an index to the content type contentType gives that tier.
 */
package com.dalrivo.shuiyue.ui.admin

private class AdminShopTierContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
