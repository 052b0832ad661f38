/*
 * Click handler that stores one channel object in moreTarget as the target of its "more" action.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminPayMoreClick(
    private val ch: JsonObject,
    private val moreTarget: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        moreTarget.value = ch
    }
}
