package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.ui.components.Text

/**
 * Same style as roomsHint. It reads no parameters and always renders the same text.
 */
internal val nodesHint: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "客户端启动时拉取这里的节点，用真实 HTTP 探针测速后自动选最快的。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
