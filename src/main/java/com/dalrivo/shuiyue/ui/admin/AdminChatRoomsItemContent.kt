/*
 * Shows one chat room from a lazy list as a card built from its JSON fields, where the enabled
 * flag picks both the status label and its tone. Edit and delete only store the room in the shared
 * editing or deleting state, for the code that owns those states to act on.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

internal class AdminChatRoomsItemContent(
    private val items: List<JsonObject>,
    private val editing: MutableState<JsonObject?>,
    private val deleting: MutableState<JsonObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the index from the lazy list lies outside items.
        val room = items[i]
        // Click handlers are remembered per room, so they are rebuilt only when the room object
        // changes.
        ItemCard(
            title = str(room, "name"),
            body = str(room, "description").ifBlank { "未填写说明" },
            extra = { AdminChatRoomBadge(room) },
            chips = listOf(
                Chip(if (flag(room, "enabled")) "启用中" else "已停用", if (flag(room, "enabled")) Tone.OK else Tone.BAD),
                Chip(adminNum(num(room, "messageCount")) + " 条消息"),
            ),
            metrics = listOf(
                Metric("排序", num(room, "sort").toString()),
                Metric("房间 ID", "#" + num(room, "id")),
            ),
            actions = listOf(
                Act("编辑", Tone.ACCENT, onClick = remember(room) { EditRoomClick(room, editing) }),
            ),
            onDelete = remember(room) { DeleteRoomClick(room, deleting) },
        )
    }
}
