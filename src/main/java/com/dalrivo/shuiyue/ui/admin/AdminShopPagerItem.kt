/*
 * Renders a pager bar from the page, pages and total fields of a JSON item, and writes the
 * selected page back into logPage.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class AdminShopPagerItem(private val item: JsonObject, private val logPage: MutableIntState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val page = num(item, "page")
        val pages = num(item, "pages")
        val total = num(item, "total")
        // Coercing to at least 1 means a selection of 0 or below is stored as page 1.
        PagerBar(page, pages, total) { logPage.intValue = it.toInt().coerceAtLeast(1) }
    }
}
