package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable

/**
 * Counterpart of emptyRooms for the node list. Only the title and the Dns icon differ.
 */
internal val emptyNodes: @Composable (LazyItemScope.() -> Unit) = {
    EmptyBlock("还没有节点", "", Icons.Outlined.Dns)
}
