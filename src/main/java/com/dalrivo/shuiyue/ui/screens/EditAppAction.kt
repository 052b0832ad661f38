/*
 * Each time it is invoked, writes its app into editing through the MutableState setter.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.AppItem

internal class EditAppAction(
    private val app: AppItem,
    private val editing: MutableState<AppItem?>,
) : () -> Unit {
    override fun invoke() {
        editing.component2().invoke(app)
    }
}
