package com.dalrivo.shuiyue.ui.admin

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
internal class AdminUsersItemKey(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the bounds of items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
