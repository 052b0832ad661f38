/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalrivo.shuiyue.ui.admin

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
