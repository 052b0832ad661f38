package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

/**
 * A null key for every item leaves the grid using positional keys.
 */
object ExploreItemKeyNull : (AppItem) -> Any? {
    override fun invoke(p1: AppItem): Any? = null
}
