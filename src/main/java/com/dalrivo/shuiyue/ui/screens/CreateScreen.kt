/*
 * Lists the user's own works from the view model, with add and refresh buttons in the header. It
 * also hosts two dialogs driven by local state: the editor, open while creating is true or editing
 * holds a work, and a delete confirmation, open while deleteTarget holds a work. Rows receive the
 * editing and deleteTarget holders, so a row's actions open these dialogs by writing to them.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.CreateViewModel

/**
 * 创作中心：列出自己的作品，可开聊、删除（先确认）。
 * 新建或编辑（作品记进 editing）都打开作品编辑器。
 */
@Composable
fun CreateScreen(
    vm: CreateViewModel,
    onOpenChat: (Long) -> Unit,
    onOpenDrawer: () -> Unit,
) {
    val editing = remember { mutableStateOf<AppItem?>(null) }
    val creating = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<AppItem?>(null) }
    val apps = vm.apps
    // Rebuilt only when apps, vm or onOpenChat change. The two state holders are the same
    // remembered objects on every recomposition, so they need not be keys.
    val rowContent = remember(apps, vm, onOpenChat) { AppItemContent(apps, vm, onOpenChat, editing, deleteTarget) }

    Column(Modifier.fillMaxSize()) {
        PageHeader("创作中心", onOpenDrawer) {
            IconButton(onClick = { creating.value = true }) { Icon(Icons.Outlined.Add, contentDescription = "新建作品") }
            IconButton(onClick = { vm.load() }) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新") }
        }
        if (vm.error.isNotBlank()) ErrorBanner(vm.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        when {
            // The spinner replaces the list only while nothing has loaded yet. A refresh with
            // works already present keeps the list on screen.
            vm.loading && apps.isEmpty() -> LoadingBox()
            apps.isEmpty() -> EmptyState("还没有作品", "你创作的作品会出现在这里", Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                items(apps.size) { index -> with(rowContent) { invoke(index) } }
            }
        }
    }

    // Closing clears both flags, so one dialog serves new and edited works. editing.value is null
    // for a new one.
    if (creating.value || editing.value != null) AppEditorDialog(vm, editing.value) { creating.value = false; editing.value = null }

    // Confirming clears the target right after calling vm.delete, so the dialog closes without
    // waiting on the outcome of the delete.
    deleteTarget.value?.let { app ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(app.id); deleteTarget.value = null }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
            title = { Text("删除作品") },
            text = { Text("《${app.name}》删除后无法恢复。") },
        )
    }
}
