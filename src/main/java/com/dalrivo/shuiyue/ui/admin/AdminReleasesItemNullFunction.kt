/*
 * Function that ignores its argument and always returns null.
 */
package com.dalrivo.shuiyue.ui.admin

object AdminReleasesItemNullFunction : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
