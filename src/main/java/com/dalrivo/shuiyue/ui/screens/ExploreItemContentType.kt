/*
 * Adapts a per-item content-type function to the grid's index-based form by looking up
 * items[index].
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

class ExploreItemContentType(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
