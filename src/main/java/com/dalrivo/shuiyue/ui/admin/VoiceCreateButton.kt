/*
 * Composable add button that sets the shared creatingVoice flag to true when clicked and never
 * resets it.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VoiceCreateButton(private val creatingVoice: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PrimaryButton("添加", onClick = { creatingVoice.value = true })
    }
}
