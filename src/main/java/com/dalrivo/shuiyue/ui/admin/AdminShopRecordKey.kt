/*
 * Maps a list index to the key function's result for that record.
 */
package com.dalrivo.shuiyue.ui.admin

private class AdminShopRecordKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
