/*
 * Each time it is invoked, writes its app into deleteTarget through the MutableState setter.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.AppItem

internal class DeleteAppAction(
    private val app: AppItem,
    private val deleteTarget: MutableState<AppItem?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.component2().invoke(app)
    }
}
