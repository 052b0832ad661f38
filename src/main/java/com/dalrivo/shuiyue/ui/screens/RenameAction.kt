/*
 * Records the conversation as the pending rename target in shared state instead of renaming it
 * directly.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.data.Conversation

private class RenameAction(
  private val conv: Conversation,
  private val renameTarget: MutableState<Conversation>,
) : () -> Unit {
  override fun invoke() {
          renameTarget.value = conv
        }
}
