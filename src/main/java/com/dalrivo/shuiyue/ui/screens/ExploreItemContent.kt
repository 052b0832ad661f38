/*
 * Builds each explore grid row from a list of items fixed at construction. It looks up the item by
 * index and wraps the open and favorite callbacks in remembered action objects. It then passes
 * these, with a flag for the recommend ranking, to AppRowCard, and draws a divider under the card.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel

/**
 * 按下标渲染一行作品的 item 内容 lambda。
 *
 * 与 [ExploreItemKey] / [ExploreItemSpan] / [ExploreItemContentType] 同模式，
 * 字段全是构造时传入的 val。
 *
 * 每行为 [AppRowCard] 加一条 [HorizontalDivider] 分割线。
 */
class ExploreItemContent(
    private val items: List<AppItem>,
    private val vm: ExploreViewModel,
    private val onOpenApp: (AppItem) -> Unit,
    private val onOpenUser: (AppItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // match this list's size.
        val item = items[index]
        Column {
            // This is read during composition, so a change to vm.selectedRanking recomposes the
            // row; only the exact string "recommend" sets the flag.
            val isRecommend = vm.selectedRanking == "recommend"
            // 按回调与 item 记住点击回调，避免每次重组新建实例。
            val openApp = remember(onOpenApp, item) { ExploreOpenAppAction(onOpenApp, item) }
            val onToggleLove = remember(vm, item) { ExploreToggleFavoriteAction(vm, item) }
            AppRowCard(item, isRecommend, openApp, onToggleLove, onOpenUser)
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
        }
    }
}
