/*
 * Records the conversation as the pending delete target in shared state instead of deleting it
 * directly.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.data.Conversation

private class DeleteAction(
  private val conv: Conversation,
  private val deleteTarget: MutableState<Conversation>,
) : () -> Unit {
  override fun invoke() {
          deleteTarget.value = conv
        }
}
