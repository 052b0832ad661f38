/*
 * A click handler that only stores its room in deleting, marking it as pending deletion; it sends
 * no request.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** 记下待删除的聊天室。 */
internal class DeleteRoomClick(
    private val r: JsonObject,
    private val deleting: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke(): Unit {
        deleting.value = r
    }
}
