package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

private class ItemContentTypeLambda(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>,
) : (Int) -> Any? {
    /**
     * Maps a lazy-list index to its item's content type. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
