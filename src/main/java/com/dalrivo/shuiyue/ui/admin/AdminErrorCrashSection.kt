/*
 * Draws the header of the crash and error section, with the formatted total and a refresh button
 * that increments the shared tick state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.AdminErrorCrashSection(
    d: JsonObject,
    tick: MutableIntState,
) {
    // The count comes from the summary's total field, not from the item list.
    AdminSection("崩溃与异常", num(d, "total").adminNum(), right = {
        // Bumping the tick triggers a reload of the error list
        SoftButton("刷新", onClick = { tick.intValue = tick.intValue + 1 })
    })
}
