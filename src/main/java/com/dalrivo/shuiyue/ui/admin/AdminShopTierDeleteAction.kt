/*
 * Click action that marks its tier for deletion by storing it in tierDeleting, which other code
 * reads.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class AdminShopTierDeleteAction(
    private val t: JsonObject,
    private val tierDeleting: MutableState<JsonObject?>,
) : Function0<Unit> {
    override fun invoke() {
        tierDeleting.value = t
    }
}
