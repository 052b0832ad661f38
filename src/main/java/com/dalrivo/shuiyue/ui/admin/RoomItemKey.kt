/*
 * Turns an element-based key function into an index-based one via items[index].
 */
package com.dalrivo.shuiyue.ui.admin

// 按下标取元素的 key。
internal class RoomItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
