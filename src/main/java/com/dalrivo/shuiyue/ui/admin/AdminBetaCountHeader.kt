/*
 * Renders a WARN-toned chip whose text is the current size of the betas list.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

internal class AdminBetaCountHeader(
    private val betas: List<JsonObject>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { ChipView("${betas.size} 个", Tone.WARN) }
}
