/*
 * Renders one entry of a lazy list of works, looked up by index. It builds edit, start-chat and
 * delete callbacks and passes them to MyAppRow. Each callback is remembered per item, so
 * recompositions reuse the same instances.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.vm.CreateViewModel

internal class AppItemContent(
    private val items: List<AppItem>,
    private val vm: CreateViewModel,
    private val onOpenChat: (Long) -> Unit,
    private val editing: MutableState<AppItem?>,
    private val deleteTarget: MutableState<AppItem?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val onEdit = remember(item) { EditAppAction(item, editing) }
        // Also keyed on vm and onOpenChat, because the action holds both.
        val onStartChat = remember(vm, item, onOpenChat) { StartChatAction(vm, item, onOpenChat) }
        val onDelete = remember(item) { DeleteAppAction(item, deleteTarget) }
        MyAppRow(item, onEdit, onStartChat, onDelete)
    }
}
