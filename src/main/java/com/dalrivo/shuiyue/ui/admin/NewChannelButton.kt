/*
 * A primary button whose click only sets the shared creating flag to true; nothing here sets it
 * back to false.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("UNCHECKED_CAST")
@Composable
internal fun NewChannelButton(creating: MutableState<Boolean>) {
	PrimaryButton("新增通道", onClick = { creating.value = true })
}
