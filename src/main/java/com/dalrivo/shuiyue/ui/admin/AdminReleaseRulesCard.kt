package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Always shows the fixed releaseRulesBody body, so this card never changes per item.
 */
internal val releaseRulesCard: @Composable (LazyItemScope.() -> Unit) = {
    SectionCard(
        title = "更新规则",
        content = releaseRulesBody,
    )
}
