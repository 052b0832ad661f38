/*
 * Turns a per-item key function into an index-based one over items, returning whatever key gives
 * for items[index].
 */
package com.dalrivo.shuiyue.ui.screens

class ItemKeyLambda<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
