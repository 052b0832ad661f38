/*
 * A key function that ignores its item and always returns null.
 */
package com.dalrivo.shuiyue.ui.admin

private object AdminAppsItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
