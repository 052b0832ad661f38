/*
 * Supplies a content-type function that returns null for every item.
 */
package com.dalrivo.shuiyue.ui.screens

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
