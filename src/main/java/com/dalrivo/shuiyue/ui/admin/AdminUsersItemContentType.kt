package com.dalrivo.shuiyue.ui.admin

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
internal class AdminUsersItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * contentType receives the item, not the index; p1 must be below items.size.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
