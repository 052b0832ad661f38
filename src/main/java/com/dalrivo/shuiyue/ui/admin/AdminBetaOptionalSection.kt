/*
 * Lazy-list header item that draws an AdminSection with the optional-accounts title and the size
 * of others as text.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

internal class AdminBetaOptionalSection(
    private val others: List<JsonObject>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        AdminSection("可选账号", others.size.toString())
    }
}
