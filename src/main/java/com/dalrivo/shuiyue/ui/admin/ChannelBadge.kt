/*
 * Shows a 40 dp initial badge in the accent tone, built from the channel's name field.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

/** 通道名称徽章 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ChannelBadge(ch: JsonObject) {
	val n = str(ch, "name")
	InitialBadge(n, Tone.ACCENT, 40.dp)
}
