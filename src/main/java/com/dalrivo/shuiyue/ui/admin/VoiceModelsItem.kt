/*
 * Draws the voice-model section header as a lazy-list item, with the model count and an add button
 * built by VoiceCreateButton.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class VoiceModelsItem(private val voiceModels: MutableState<List<JsonObject>>, private val creatingVoice: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
        @Composable
            override fun invoke(item: LazyItemScope) {
                // Reading voiceModels.value makes the shown count follow each replacement of the
                // list state.
                AdminSection("语音模型", voiceModels.value.size.toString()) {
                    // Calling invoke directly composes the button inside the section's content.
                    VoiceCreateButton(creatingVoice).invoke()
                }
            }
}
