/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dalrivo.shuiyue.ui.admin

class AdminReleasesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
