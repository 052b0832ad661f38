package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

private class ItemKeyLambda(
    private val key: (AppItem) -> Any,
    private val items: List<AppItem>,
) : (Int) -> Any {
    /**
     * Maps a lazy-list index to its item's key. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
