/*
 * Supplies the room list's empty-state block: an EmptyBlock with a title, an empty second text and
 * the Chat icon.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.runtime.Composable

internal val emptyRooms: @Composable (LazyItemScope.() -> Unit) = {
    EmptyBlock("还没有聊天室", "", Icons.Outlined.Chat)
}
