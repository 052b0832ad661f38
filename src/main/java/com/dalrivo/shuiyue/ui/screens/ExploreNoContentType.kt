package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

/**
 * A null content type for every item: the grid treats all items as one type.
 */
object ExploreNoContentType : (AppItem) -> Any? {
    override fun invoke(p1: AppItem): Any? = null
}
