/*
 * Renders the all-conversations section header, showing the stats total field formatted by
 * adminNum.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class AdminConversationsTotal(private val stats: JsonObject) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AdminSection("全部会话", adminNum(stats.num("total")))
    }
}
