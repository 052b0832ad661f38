/*
 * Callback that makes this voice model the moreTarget, tagged "voice-models" to tell it apart from
 * image entries.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class VoiceMoreAction(private val m: JsonObject, private val moreTarget: MutableState<Pair<String, JsonObject>?>) : () -> Unit {
        override fun invoke() {
            moreTarget.value = "voice-models" to m
        }
}
