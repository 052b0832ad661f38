/*
 * Click action that stores its tier in tierEditing, so anything reading that state sees it.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminShopTierEditAction(
    private val t: JsonObject,
    private val tierEditing: MutableState<JsonObject?>,
) : Function0<Unit> {
    override fun invoke() {
        tierEditing.value = t
    }
}
