/*
 * Renders one stored chat message as a lazy-list item. invoke looks the message up by index, reads
 * the peer's name, both avatars and the font scale from the view model, and passes them to
 * MessageItem with a set of action callbacks. Each callback either calls a view-model method or
 * writes into one of the shared MutableState holders for the edit target, the save prompt or the
 * delete target.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Message
import com.dalrivo.shuiyue.ui.vm.ChatViewModel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item for one stored chat message, with its actions.
internal class ChatItemContent(
    private val items: List<Message>,
    private val vm: ChatViewModel,
    private val lastAssistantId: Long?,
    private val showNarration: Boolean,
    private val lineSpacing: Float,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val onNewConversation: (Long) -> Unit,
    private val editTargetDelegate: MutableState<Message?>,
    private val savePromptDelegate: MutableState<Boolean>,
    private val deleteTargetDelegate: MutableState<Message?>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must be a valid position in items, otherwise the list lookup throws.
        val m = items[index]
        val selfAvatar = vm.selfAvatar()
        val peerName = vm.peerName()
        val peerAvatar = vm.peerAvatar()
        // Callbacks are remembered with the message and view model as keys, so they keep the same
        // instance across recompositions until the item shows a different message.
        val onPickOption: (String) -> Unit = remember(vm) { { label: String -> vm.pickOption(label) } }
        val onEdit: () -> Unit = remember(m) { { editTargetDelegate.value = m } }
        val onRegenerate: () -> Unit = remember(vm) { { vm.regenerate() } }
        val onRetry: () -> Unit = remember(vm, m) { { vm.regenerateFrom(m) } }
        val onDelete: () -> Unit = remember(vm, m) { { vm.deleteMessage(m) } }
        // This lambda has no keys because it only sets the shared save-prompt flag and does not
        // depend on the message.
        val onSavePromptClick: () -> Unit = remember { { savePromptDelegate.value = true } }
        val onDeleteClick: () -> Unit = remember(m) { { deleteTargetDelegate.value = m } }
        val onCopy: () -> Unit = remember(clipboard, m, scope) {
            {
                // The raw message content is copied before the snackbar coroutine starts, so the
                // copy happens even if the snackbar fails.
                clipboard.setText(AnnotatedString(m.content))
                scope.launch {
                    try {
                        snackbar.showSnackbar("已复制")
                    } catch (e: CancellationException) {
                        // Rethrowing the cancellation lets a cancelled scope stop normally instead
                        // of reporting it as an error.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure goes to ErrorBus, with fixed fallback text when the
                        // exception has no message.
                        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
                    }
                }
            }
        }
        val onBranch: () -> Unit = remember(vm, m, onNewConversation) {
            {
                // branchFrom reports the new session id through the callback, which forwards it to
                // onNewConversation.
                vm.branchFrom(m) { sid -> onNewConversation(sid) }
            }
        }
        val onResend: () -> Unit = remember(vm, m) { { vm.resend(m) } }
        // The "is last reply" flag is false whenever lastAssistantId is null; otherwise it is true
        // only when the ids match.
        MessageItem(
            m,
            "我",
            selfAvatar,
            peerName,
            peerAvatar,
            !(lastAssistantId == null) && m.id == lastAssistantId,
            showNarration,
            lineSpacing,
            onPickOption,
            onEdit,
            onRegenerate,
            onRetry,
            onDelete,
            onSavePromptClick,
            onDeleteClick,
            onCopy,
            onBranch,
            onResend,
            vm.repo.session.chatFontScale
        )
    }
}
