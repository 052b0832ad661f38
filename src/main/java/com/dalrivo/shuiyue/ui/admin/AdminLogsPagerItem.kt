/*
 * Shows pagination controls built from a response's page, pages and total fields.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class AdminLogsPagerItem(
    private val d: JsonObject,
    private val pageState: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
              // A requested page below 1 is clamped, so 0 or -3 becomes 1 before pageState is
              // written.
              PagerBar(num(d, "page"), num(d, "pages"), num(d, "total")) { pageState.intValue = it.toInt().coerceAtLeast(1) }
    }
}
