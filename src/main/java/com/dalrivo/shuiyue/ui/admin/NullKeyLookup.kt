/*
 * Key function that ignores its item and always returns null.
 */
package com.dalrivo.shuiyue.ui.admin

private object NullKeyLookup : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
