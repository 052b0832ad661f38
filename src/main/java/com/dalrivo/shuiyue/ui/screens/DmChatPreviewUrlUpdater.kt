/*
 * A callback that writes each URL it receives into previewUrlState, replacing the previous value.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

internal class DmChatPreviewUrlUpdater(private val previewUrlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { previewUrlState.value = it }
}
