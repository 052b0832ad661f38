/*
 * Turns an app's id into a no-argument click callback that calls onOpenApp.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.AppItem

internal class UserProfileAppClick(
    private val onOpenApp: (Long) -> Unit,
    private val app: AppItem
) : () -> Unit {
    override fun invoke() = onOpenApp(app.id)
}
