/*
 * Turns a per-item contentType function into an index-based one by looking up items[index]; an
 * index outside the list fails in that lookup.
 */
package com.dalrivo.shuiyue.ui.screens

class ItemContentTypeLambda<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
