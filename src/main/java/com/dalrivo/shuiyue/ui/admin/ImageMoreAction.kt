/*
 * Callback that makes this image model the target held in the shared moreTarget state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ImageMoreAction(private val m: JsonObject, private val moreTarget: MutableState<Pair<String, JsonObject>?>) : () -> Unit {
        override fun invoke() {
            // The tag keeps image entries apart from the "voice-models" ones set by
            // VoiceMoreAction.
            moreTarget.value = "image-models" to m
        }
}
