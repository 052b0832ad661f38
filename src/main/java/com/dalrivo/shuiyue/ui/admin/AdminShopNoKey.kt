/*
 * A function that ignores its argument and always returns null.
 */
package com.dalrivo.shuiyue.ui.admin

private object AdminShopNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
