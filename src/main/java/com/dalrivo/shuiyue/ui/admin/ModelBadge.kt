/*
 * Shows a 40dp initial badge for a model object, built from its name and toned by its enabled
 * flag.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ModelBadge(m: JsonObject) {
    // 启用时用强调色，否则用中性色。
    InitialBadge(str(m, "name"), if (flag(m, "enabled")) Tone.ACCENT else Tone.NEUTRAL, 40.dp)
}
