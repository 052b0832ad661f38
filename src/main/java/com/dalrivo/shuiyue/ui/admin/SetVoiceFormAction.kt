/*
 * Callback that stores the given model in the shared voice form state, replacing any value already
 * there.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class SetVoiceFormAction(private val m: JsonObject, private val voiceForm: MutableState<JsonObject?>) : () -> Unit {
        override fun invoke() {
            voiceForm.value = m
        }
}
