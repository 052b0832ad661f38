/*
 * Draws a 40 dp initial badge from a node's name, accented when the node's enabled flag is set and
 * neutral otherwise, as a composable lambda object.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminNodeBadge(private val node: JsonObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InitialBadge(
            text = str(node, "name"),
            tone = if (flag(node, "enabled")) Tone.ACCENT else Tone.NEUTRAL,
            size = 40.dp,
        )
    }
}
