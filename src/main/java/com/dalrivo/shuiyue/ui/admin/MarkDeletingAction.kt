/*
 * Stores the conversation that is waiting for delete confirmation in shared state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// 标记待删除
fun markDeleting(c: JsonObject, deleting: MutableState<JsonObject?>) {
    deleting.value = c
}
