/*
 * Shows the translate model-chain editor as one lazy-list item. The key it passes changes whenever
 * the caller's refresh key or the shared tick changes.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class ChainEditorItem(private val ctx: AdminCtx, private val refreshKey: Int, private val tick: MutableIntState) : @Composable (LazyItemScope) -> Unit {
        @Composable
            override fun invoke(item: LazyItemScope) {
                // Reading tick.intValue here recomposes the item on each tick bump, and the sum
                // gives a new key, e.g. 3 + 1 = 4.
                ModelChainEditor(ctx, "translate", (refreshKey + tick.intValue),
                    "用户开启「AI 模型辅助翻译」时按这里的顺序依次调用，按所选模型定价扣费并计入钱包流水；关闭时全部使用机翻，不调用任何模型。")
            }
}
