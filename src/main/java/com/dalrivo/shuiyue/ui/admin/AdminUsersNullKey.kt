package com.dalrivo.shuiyue.ui.admin

import kotlin.jvm.internal.Lambda

/** Default per-item lambda of the users list; always yields null. */
internal object AdminUsersNullKey : Lambda<Nothing?>(1), (Any) -> Nothing? {
    /**
     * The argument is ignored, so every item maps to null.
     */
    override fun invoke(p1: Any): Nothing? = null
}
