/*
 * Wraps a view model and one work as a no-argument click handler that calls toggleFavorite on that
 * work.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel

/** 点击作品行的收藏（爱心）：切换该作品的收藏状态。 */
class ExploreToggleFavoriteAction(
    private val vm: ExploreViewModel,
    private val item: AppItem,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavorite(item)
    }
}
