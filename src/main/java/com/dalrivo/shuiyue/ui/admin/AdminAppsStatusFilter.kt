/*
 * Shows tap chips that set the shared status filter to one of three keys: empty, "published" or
 * "draft".
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.AdminAppsStatusFilter(status: MutableState<String>, page: MutableIntState) {
    TapChips(
        listOf("" to "全部", "published" to "已上架", "draft" to "未上架"),
        selected = status.value,
        onSelect = { v -> status.value = v; page.intValue = 1 },
    )
}
