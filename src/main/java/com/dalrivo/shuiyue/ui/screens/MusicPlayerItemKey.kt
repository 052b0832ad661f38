/*
 * Turns an index-and-item key function into an index-only one by reading items at that index.
 */
package com.dalrivo.shuiyue.ui.screens

private class MusicPlayerItemKey(private val key: Function2<Int, Any?, Any>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
