/*
 * Shows the log section header with the response's total count.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class AdminLogsSummaryItem(private val d: JsonObject) {
    @Composable
    fun LazyItemScope.Content() {
              // total is formatted through adminNum before it is displayed.
              AdminSection("操作记录", adminNum(num(d, "total")))
    }
}
