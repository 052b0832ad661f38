/*
 * Turns an element-based contentType function into an index-based one by looking up items[index].
 */
package com.dalrivo.shuiyue.ui.admin

// 按下标取元素的 contentType。
internal class RoomItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
