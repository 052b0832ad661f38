/*
 * Feeds the page, pages and total fields of a paged JSON response into PagerBar and writes the
 * chosen page back to shared state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

@Composable
fun PageBarItem(
    d: JsonObject,
    page: MutableIntState,
) {
    // The chosen page is converted to Int and clamped to at least 1, so 0 or -3 becomes page 1.
    PagerBar(
        num(d, "page"),
        num(d, "pages"),
        num(d, "total"),
    ) { page.intValue = it.toInt().coerceAtLeast(1) }
}
