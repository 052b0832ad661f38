/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalrivo.shuiyue.ui.admin

object AdminModelsNoItemType5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
