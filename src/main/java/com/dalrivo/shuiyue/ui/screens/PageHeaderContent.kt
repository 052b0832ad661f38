/*
 * Draws the header's trailing row actions, which are an optional manage toggle and an add button.
 * The integer mode decides what is shown and what the add button does. The caller reads the shared
 * manage, selected and newDialog states to change list behaviour or open a dialog.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontWeight

import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel

private class PageHeaderContent(
  private val vm: ChatListViewModel,
  private val mode: MutableIntState,
  private val onCreateAgent: () -> Unit,
  private val selected: SnapshotStateList<Long>,
  private val manage: MutableState<Boolean>,
  private val newDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) = with(rowScope) {
                // The manage toggle only shows for a non-empty conversation list
                if (mode.intValue == 0 && vm.conversations.isNotEmpty()) {
                  TextButton(
                    onClick = {
                      manage.value = !manage.value
                      selected.clear()
                    },
                  ) {
                    Text(
                      if (manage.value) "完成" else "管理",
                      fontWeight = FontWeight.SemiBold,
                      style = MaterialTheme.typography.labelLarge,
                    )
                  }
                }
                IconButton(
                  onClick = {
                    if (mode.intValue == 1) onCreateAgent() else newDialog.value = true
                  },
                ) {
                  Icon(
                    Icons.Outlined.Add,
                    contentDescription = if (mode.intValue == 1) "新建角色" else "新建剧情",
                    tint = MaterialTheme.colorScheme.primary,
                  )
                }
              }
}
