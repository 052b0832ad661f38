/*
 * Renders the payment-channel section header inside a lazy list item, with the channel count as
 * the hint and a button that sets the shared creating flag.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Suppress("UNCHECKED_CAST")
@Composable
internal fun LazyItemScope.ChannelSection(channels: MutableState<List<JsonObject>>, creating: MutableState<Boolean>) {
	// Reading channels.value here makes the shown count update whenever the list is replaced.
	AdminSection(
		title = "收款通道",
		hint = channels.value.size.toString(),
		actions = { NewChannelButton(creating = creating) },
	)
}
