/*
 * Key selector that returns null for every item it is given.
 */
package com.dalrivo.shuiyue.ui.admin

private object AdminBetaNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
