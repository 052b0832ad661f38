/*
 * Draws one lazy-list row with a pager bar fed by the page, pages and total numbers of an order
 * listing object, and writes each page pick back into the shared orderPage state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class AdminPagerItem(
    private val ord: JsonObject,
    private val orderPage: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val page = ord.num("page")
        val pages = ord.num("pages")
        val total = ord.num("total")
        val onPageChange = remember {
            { p: Long -> orderPage.intValue = p.toInt().coerceAtLeast(1) }
        }
        PagerBar(page, pages, total, onPageChange)
    }
}
