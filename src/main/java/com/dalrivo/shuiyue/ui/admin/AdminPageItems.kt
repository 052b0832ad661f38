/*
 * Holds ready-made composable lambdas for admin screens. They cover empty states for user search
 * and for the chat, image and voice model lists, a translation list header, and a beta-channel
 * guide card. None of them captures outside state, so each can be handed straight to a lazy list.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

/**
 * 管理后台页面里不捕获外部状态的 composable lambda，单例持有以便复用。
 */
object AdminPageItems {

    /**
     * Shown when the user filter leaves no rows, and it suggests a different keyword or status.
     */
    internal val noMatchingUsers: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock("没有符合条件的用户", "换个关键词或状态试试", Icons.Outlined.People)
    }

    /**
     * It takes a ColumnScope receiver rather than LazyItemScope because betaHowToCard passes it as
     * SectionCard's content.
     */
    internal val betaHowToBody: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(Spacing.l), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two paragraphs share bodySmall and onSurfaceVariant, set 8 dp apart.
            Text(
                "发布版本时把渠道选成「内测」，只有名单里的账号会收到更新提示。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "在版本发布页对某个内测版本点「推送为正式版」，即可一次性全量推送。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Reuses betaHowToBody as the card body. It is read only when this item composes, so the order of
     * declarations in the object does not matter.
     */
    internal val betaHowToCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard("内测是怎么走的", content = betaHowToBody)
    }

    /**
     * Among the model empty states, this is the only one with a hint and an icon.
     */
    internal val noChatModels: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock(
            "还没有对话模型",
            "添加一个上游模型就能开始对话",
            Icons.Outlined.AutoAwesome,
        )
    }

    /**
     * Only a title is passed here, with no hint or icon, unlike noChatModels.
     */
    internal val noImageModels: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock("还没有图片模型")
    }

    /**
     * Like noImageModels, it passes only a title.
     */
    internal val noVoiceModels: @Composable LazyItemScope.() -> Unit = {
        EmptyBlock("还没有语音转文字模型")
    }

    /**
     * Header of the translation model list, with the priority text as the second argument.
     */
    internal val translateChainHeader: @Composable LazyItemScope.() -> Unit = {
        AdminSection("翻译模型", "优先级")
    }
}
