package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.ui.components.Text

/**
 * Caption in the same labelSmall and onSurfaceVariant style as nodesHint, so the two hints look
 * alike.
 */
internal val roomsHint: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "用户可以从侧边栏进入这里启用的房间。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
