/*
 * Index-to-key mapping that applies key to the item at position i.
 */
package com.dalrivo.shuiyue.ui.admin

private class ItemKeyLookup2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
