/*
 * Maps a list index to the key of the item at that index.
 */
package com.dalrivo.shuiyue.ui.admin

class AdminReleasesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
