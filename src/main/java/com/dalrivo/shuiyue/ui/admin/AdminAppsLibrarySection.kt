/*
 * Renders the library section header with the total from stats, formatted by adminNum, and puts
 * the create button in its trailing block.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

@Composable
private fun LazyItemScope.AdminAppsLibrarySection(stats: JsonObject, creating: MutableState<Boolean>) {
    AdminSection(
        "作品库", adminNum(stats.num("total")),
    ) {
        AdminAppsCreateButton(creating)
    }
}
