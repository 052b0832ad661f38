/*
 * Click action that writes its card into cardEditing, so anything reading that state sees this
 * card.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminShopCardEditAction(
    private val c: JsonObject,
    private val cardEditing: MutableState<JsonObject?>,
) : Function0<Unit> {
    override fun invoke() {
        cardEditing.value = c
    }
}
