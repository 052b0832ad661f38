/*
 * Builds the chat screen's top-bar actions: a new-chat button and an overflow menu whose items
 * either open a panel or start a view-model action. The class holds the view model, a coroutine
 * scope, a snackbar host and several Boolean states that the caller owns. Most menu items only
 * flip those states, so the caller decides what each open flag shows. Every menu item first sets
 * menu to false so the dropdown closes before its follow-up runs.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.dalrivo.shuiyue.ui.vm.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState is read and written here but owned by the caller, so a change made here shows
 * up in the caller's next recomposition.
 */
internal class ChatScreenTopBarActions(
    private val vm: ChatViewModel,
    private val scope: CoroutineScope,
    private val onNewConversation: (Long) -> Unit,
    private val snackbar: SnackbarHostState,
    private val menu: MutableState<Boolean>,
    private val context: Context,
    private val settingsOpen: MutableState<Boolean>,
    private val charactersOpen: MutableState<Boolean>,
    private val cgOpen: MutableState<Boolean>,
    private val savesOpen: MutableState<Boolean>,
    private val deleteConv: MutableState<Boolean>,
) {
    /**
     * A member extension, so it needs both this object and a RowScope as receivers, which places
     * its buttons in the bar's action row.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Starts a new conversation for the current app, or tells the user no app is loaded
        val onNewChat: () -> Unit = remember(vm, scope, onNewConversation) {
            {
                // A null appDetail is treated as "no app loaded".
                val appId = vm.appDetail?.id
                if (appId == null) {
                    // Launched in scope so the click handler returns at once instead of waiting
                    // for the snackbar.
                    scope.launch { showNoWorkSnackbar(snackbar) }
                } else {
                    // Uses whatever model is selected at click time and hands the Long-taking
                    // callback on to the view model.
                    vm.newConversation(appId, vm.selectedModelId, onNewConversation)
                }
            }
        }
        IconButton(onClick = onNewChat) { Icon(Icons.Default.Add, null) }
        // TopStart alignment anchors the DropdownMenu to the overflow button inside this Box.
        Box(contentAlignment = Alignment.TopStart) {
            val onOpenMenu = remember { { menu.value = true } }
            IconButton(onClick = onOpenMenu) { Icon(Icons.Default.MoreVert, contentDescription = "菜单") }
            val onDismissMenu = remember { { menu.value = false } }
            DropdownMenu(expanded = menu.value, onDismissRequest = onDismissMenu) {
                val onOpenSettings = remember { { menu.value = false; settingsOpen.value = true } }
                DropdownMenuItem(text = { Text("设置") }, onClick = onOpenSettings, leadingIcon = { Icon(Icons.Default.Settings, null) })
                // loadCharacters is called before the flag is set, so loading has started when the
                // panel opens.
                val onOpenCharacters = remember(vm) { { menu.value = false; vm.loadCharacters(); charactersOpen.value = true } }
                DropdownMenuItem(text = { Text("角色") }, onClick = onOpenCharacters, leadingIcon = { Icon(Icons.Default.People, null) })
                val onOpenCg = remember { { menu.value = false; cgOpen.value = true } }
                DropdownMenuItem(text = { Text("CG") }, onClick = onOpenCg, leadingIcon = { Icon(Icons.Default.Image, null) })
                val onOpenSaves = remember(vm) { { menu.value = false; vm.loadSaves(); savesOpen.value = true } }
                DropdownMenuItem(text = { Text("存档") }, onClick = onOpenSaves, leadingIcon = { Icon(Icons.Default.Save, null) })
                val onSummarize: () -> Unit = remember(vm) { { menu.value = false; vm.summarize() } }
                DropdownMenuItem(text = { Text("总结") }, onClick = onSummarize, leadingIcon = { Icon(Icons.Default.Summarize, null) })
                // Closes the menu synchronously, then sends the command in a coroutine that can
                // report through the snackbar.
                val onSendCurrentTime: () -> Unit = remember(scope, vm, context) {
                    {
                        menu.value = false
                        scope.launch { sendChatCommand(vm, context, snackbar) }
                    }
                }
                DropdownMenuItem(text = { Text("发送当前时间") }, onClick = onSendCurrentTime, leadingIcon = { Icon(Icons.Default.Schedule, null) })
                // Only raises the deleteConv flag; nothing is deleted in this class.
                val onOpenDeleteConv = remember { { menu.value = false; deleteConv.value = true } }
                DropdownMenuItem(text = { Text("删除当前对话") }, onClick = onOpenDeleteConv, leadingIcon = { Icon(Icons.Default.Delete, null) })
            }
        }
    }
}
