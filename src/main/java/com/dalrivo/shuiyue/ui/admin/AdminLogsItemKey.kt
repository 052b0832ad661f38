/*
 * Maps a list index to the key derived from its item.
 */
package com.dalrivo.shuiyue.ui.admin

class AdminLogsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
