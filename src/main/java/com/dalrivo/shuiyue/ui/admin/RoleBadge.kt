/*
 * Draws a 42dp initial badge whose tone follows the user's role field: super maps to BAD, admin to
 * ACCENT, and any other value to NEUTRAL.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

internal class RoleBadge(private val name: String, private val u: JsonObject) {
    @Composable
    fun invoke() {
        InitialBadge(name, when (u.str("role")) { "super" -> Tone.BAD; "admin" -> Tone.ACCENT; else -> Tone.NEUTRAL }, 42.dp)
    }
}
