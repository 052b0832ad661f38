/*
 * Draws a 42 dp initial badge for an app, using the accent tone only when its status is exactly
 * "published".
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

@Composable
private fun AdminAppBadge(app: JsonObject) {
    val published = app.str("status") == "published"
    InitialBadge(app.str("name"), if (published) Tone.ACCENT else Tone.NEUTRAL, size = 42.dp)
}
