/*
 * Draws a row of status filter chips for the order list. Picking a chip sets orderStatus and moves
 * orderPage back to 1.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AdminPayStatusItem(
    private val orderStatus: MutableState<String>,
    private val orderPage: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The empty code stands for no status filter, labelled "全部".
        val opts = listOf("" to "全部", "pending" to "待支付", "paid" to "已支付", "expired" to "已过期")
        val v = orderStatus.value
        val onPick = remember {
            { v: String ->
                orderStatus.value = v
                // Resetting to page 1 makes a changed filter start from its first page.
                orderPage.intValue = 1
            }
        }
        TapChips(opts, v, onPick)
    }
}
