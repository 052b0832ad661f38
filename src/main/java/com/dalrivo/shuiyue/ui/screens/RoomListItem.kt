/*
 * Draws one chat room as a full-width card with rounded corners, a thin outline border and
 * elevation, and calls vm.enter with that room when the card is tapped. The class keeps the room
 * list and view model, and invoke is run once per lazy-list slot with that slot's index.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.ChatRoom
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel

/**
 * 单个房间卡片的闭包，捕获 [items] 和 [vm]，按索引渲染 LazyColumn 中的一项。
 */
class RoomListItem(
    private val items: List<ChatRoom>,
    private val vm: ChatRoomViewModel
) {
    /**
     * The click lambda is remembered with vm and room as keys, so it is rebuilt only when one of
     * them changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index past the end throws IndexOutOfBoundsException.
        val room = items[index]
        val containerColor = MaterialTheme.colorScheme.surface
        val shape = RoundedCornerShape(14.dp)
        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        // 圆角 + 轻阴影的“聊天卡片”风格
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 0.dp)
                .clickable(onClick = remember(vm, room) {
                    { vm.enter(room) }
                }),
            shape = shape,
            color = containerColor,
            tonalElevation = 1.dp,
            shadowElevation = 6.dp,
            border = border
        ) {
            // The card's inner content gets the same room and vm and is drawn inside this
            // Surface's shape and color.
            RoomCardContent(room = room, vm = vm)
        }
    }
}
