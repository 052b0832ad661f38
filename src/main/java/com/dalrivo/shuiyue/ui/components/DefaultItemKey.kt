/*
 * Acts as a key lambda that ignores its argument and always yields null.
 */
package com.dalrivo.shuiyue.ui.components

// 缺省 key 为空，按位置定位条目
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
