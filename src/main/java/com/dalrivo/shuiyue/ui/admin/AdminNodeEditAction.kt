/*
 * Click handler that opens a node for editing by storing it in the shared editing state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminNodeEditAction(
    private val node: JsonObject,
    private val editing: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = node
    }
}
