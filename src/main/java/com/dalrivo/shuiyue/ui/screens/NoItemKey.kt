/*
 * A function object that maps every item to a null key.
 */
package com.dalrivo.shuiyue.ui.screens

private object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
