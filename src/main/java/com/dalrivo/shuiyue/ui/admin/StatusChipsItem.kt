/*
 * Renders the account status filter as tap chips; a tap stores the chosen value in status and
 * sends page back to 1.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StatusChipsItem(private val status: MutableState<String>, private val page: MutableIntState) {
    @Composable
    fun LazyItemScope.invoke() {
        TapChips(
            listOf("" to "全部", "active" to "正常", "banned" to "已封禁", "disabled" to "已停用"),
            status.value
        ) { v ->
            status.value = v
            // A new status filter starts again from the first page
            page.intValue = 1
        }
    }
}
