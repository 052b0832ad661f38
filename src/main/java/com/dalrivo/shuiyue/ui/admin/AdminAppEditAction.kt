/*
 * Stores the app in the shared editing state, marking it for editing.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private fun AdminAppEditAction(app: JsonObject, editing: MutableState<JsonObject?>) {
    editing.value = app
}
