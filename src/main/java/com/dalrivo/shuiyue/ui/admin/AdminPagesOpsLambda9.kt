package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Always shows the fixed lambda-8 body, so this card never changes per item.
 */
internal val `lambda-9`: @Composable (LazyItemScope.() -> Unit) = {
    SectionCard(
        title = "更新规则",
        content = `lambda-8`,
    )
}
