/*
 * A click handler that only stores its room in editing, making it the room being edited; it sends
 * nothing.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** 打开该聊天室的编辑。 */
internal class EditRoomClick(
    private val r: JsonObject,
    private val editing: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke(): Unit {
        editing.value = r
    }
}
