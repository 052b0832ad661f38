/*
 * Holds a shared composable lambda for the report moderation screen's empty state, built once
 * because it captures no outside state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.runtime.Composable

/**
 * 举报审核页里不捕获外部状态的 composable lambda，单例持有以便复用。
 */
object AdminModerationItems {

    /**
     * This is a lazy list item telling the moderator that no reports are pending.
     */
    internal val noPendingReports: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock(
            "没有待处理举报",
            "AI 能判定的举报已自动处置",
            Icons.Outlined.Gavel,
        )
    }
}
