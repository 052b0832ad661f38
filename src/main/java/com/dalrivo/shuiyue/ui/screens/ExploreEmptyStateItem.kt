/*
 * Fills the explore grid's empty-state cell, picking the title and message by whether the view
 * model's apps list is empty.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel

internal class ExploreEmptyStateItem(
    private val vm: ExploreViewModel,
) {
    /** apps 为空时提示换分类或去创作中心；作品全被偏好过滤掉时提示调整偏好设置。 */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Both arguments test the same condition, so the title and message always come from the
        // same branch.
        EmptyState(
            title = if (vm.apps.isEmpty()) "这个分类还没有作品" else "已按偏好过滤全部作品",
            message = if (vm.apps.isEmpty()) "换个分类，或者去创作中心写一个" else "可在偏好设置中调整屏蔽标签与屏蔽词",
        )
    }
}
