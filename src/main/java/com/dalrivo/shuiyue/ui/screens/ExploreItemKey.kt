/*
 * Turns a per-item key function into the index-based key lambda that a lazy grid expects.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

class ExploreItemKey(
    private val key: (AppItem) -> Any?,
    private val items: List<AppItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
