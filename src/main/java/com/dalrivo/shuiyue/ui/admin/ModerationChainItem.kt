/*
 * Lays out a heading with a model chain editor for the "moderation" scope beneath it, inside a
 * Column aligned to the top start.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dalrivo.shuiyue.ui.components.Text

internal class ModerationChainItem(
    private val ctx: AdminCtx,
    private val refreshKey: Int,
    private val tick: MutableIntState,
) {
    /**
     * The scope parameter is the unused LazyItemScope; it is unrelated to the string scope
     * argument given to ModelChainEditor below.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Spacing.s above and Spacing.xs below set the heading apart from the content before
            // it and the editor after it.
            Text(
                "违规检测模型",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = Spacing.s, bottom = Spacing.xs),
            )
            // The editor's key is the outer refreshKey plus moderationTick(tick). For example, 3
            // and 2 give 5, so if either value changes on its own, the key changes too.
            ModelChainEditor(
                ctx = ctx,
                scope = "moderation",
                refreshKey = refreshKey + moderationTick(tick),
                hint = "违规检测按这里的顺序依次尝试；全部失败时本条内容进入人工复核。",
            )
        }
    }
}
