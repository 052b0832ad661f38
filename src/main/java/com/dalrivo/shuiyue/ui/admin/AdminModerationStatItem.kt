/*
 * Draws the statistics strip for the overview object ov through StatStrip; the LazyItemScope
 * argument is not used.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

internal class AdminModerationStatItem(
    private val ov: JsonObject,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        StatStrip(ov)
    }
}
