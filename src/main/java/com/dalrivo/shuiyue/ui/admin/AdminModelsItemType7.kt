/*
 * Index-to-content-type function: looks up items[index] and passes it to contentType.
 */
package com.dalrivo.shuiyue.ui.admin

class AdminModelsItemType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
