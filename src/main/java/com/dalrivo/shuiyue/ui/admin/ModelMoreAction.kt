/*
 * Click handler that stores this model, paired with the string "models", as the shared moreTarget
 * value, replacing any earlier one.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ModelMoreAction(
    private val m: JsonObject,
    private val moreTarget: MutableState<Pair<String, JsonObject>?>,
) : () -> Unit {
    override fun invoke() {
        moreTarget.value = "models" to m
    }
}
