/*
 * Click handler that marks a node for deletion by storing it in the shared deleting state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminNodeDeleteAction(
    private val node: JsonObject,
    private val deleting: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = node
    }
}
