/*
 * Click handler that stores user u in moreTarget, the shared state holding the selected user.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class SetMoreTargetAction(private val u: JsonObject, private val moreTarget: MutableState<JsonObject?>) : () -> Unit {
    override fun invoke() {
        moreTarget.value = u
    }
}
