/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package com.dalrivo.shuiyue.ui.admin

private class AdminBetaKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
