/*
 * Maps a list index to its item's content type.
 */
package com.dalrivo.shuiyue.ui.admin

class AdminLogsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
