/*
 * Shows a 40 dp initial badge built from the room's name field, using the accent tone when its
 * enabled flag is set and neutral otherwise.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

/** 聊天室首字徽标，启用时用强调色。 */
@Composable
internal fun AdminChatRoomBadge(r: JsonObject) {
    InitialBadge(
        text = str(r, "name"),
        tone = if (flag(r, "enabled")) Tone.ACCENT else Tone.NEUTRAL,
        size = 40.dp,
    )
}
