/*
 * Click handler that marks one pay channel object as being edited by storing it in the shared
 * editing state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminPayEditClick(
    private val ch: JsonObject,
    private val editing: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = ch
    }
}
