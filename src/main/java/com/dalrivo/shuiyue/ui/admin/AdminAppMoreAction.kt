/*
 * Stores the app in moreTarget, replacing any previously held target.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private fun AdminAppMoreAction(app: JsonObject, moreTarget: MutableState<JsonObject?>) {
    moreTarget.value = app
}
