/*
 * Click handler that marks user u as the one being edited by storing it in editing.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class SetEditingAction(private val u: JsonObject, private val editing: MutableState<JsonObject?>) : () -> Unit {
    override fun invoke() {
        editing.value = u
    }
}
