/*
 * Stores a work and a callback, and on invoke passes that work to the callback.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

/** 点击作品行：把该行作品交给 onOpenApp。 */
class ExploreOpenAppAction(
    private val onOpenApp: (AppItem) -> Unit,
    private val item: AppItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item)
    }
}
