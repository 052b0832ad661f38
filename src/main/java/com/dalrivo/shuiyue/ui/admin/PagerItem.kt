/*
 * Shows a PagerBar built from the page, pages and total fields of a response object and writes the
 * page the user picks back into pageState.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class PagerItem(private val d: JsonObject, private val pageState: MutableIntState) {
    @Composable
    fun LazyItemScope.invoke() {
        PagerBar(d.num("page"), d.num("pages"), d.num("total")) { p: Long ->
            pageState.intValue = p.toInt().coerceAtLeast(1)
        }
    }
}
