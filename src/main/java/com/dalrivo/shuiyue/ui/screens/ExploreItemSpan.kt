/*
 * Converts a per-item span function into the grid's index-based span lambda. It passes the span
 * scope through unchanged and finds the item in items by index.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dalrivo.shuiyue.data.AppItem

class ExploreItemSpan(
    private val span: (LazyGridItemSpanScope, AppItem) -> GridItemSpan,
    private val items: List<AppItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        sc: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(sc, items[index])
}
