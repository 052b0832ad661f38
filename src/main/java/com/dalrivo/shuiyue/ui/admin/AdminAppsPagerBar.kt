/*
 * Shows the pager for the apps list using the page, pages and total fields in stats.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

/** 列表分页 */
internal class AdminAppsPagerBar(private val stats: JsonObject, private val page: MutableIntState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Selected pages below 1, such as 0, are stored as 1.
        PagerBar(stats.num("page"), stats.num("pages"), stats.num("total")) { page.intValue = it.toInt().coerceAtLeast(1) }
    }
}
