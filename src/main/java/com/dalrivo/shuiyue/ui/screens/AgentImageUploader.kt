/*
 * Reads an image chosen by uri, Base64-encodes it, uploads it through the repository and sends the
 * returned URL as an [img] tag message. The uploading flag is raised for the whole attempt and
 * lowered in finally, so UI bound to it clears even when reading or uploading fails. Reading and
 * uploading run on Dispatchers.IO, and the other state holders are passed on unchanged to send.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.compose.runtime.MutableState

import com.dalrivo.shuiyue.data.AgentMessage
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class AgentImageUploader(
    private val context: Context,
    private val uri: Uri,
    private val uploading: MutableState<Boolean>,
    private val repo: Repository,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val messages: MutableState<List<AgentMessage>>,
    private val input: MutableState<String>,
    private val emojiOpen: MutableState<Boolean>,
    private val agentId: Long,
    private val vm: AgentsViewModel
) {
    public suspend fun run() {
        try {
            uploading.value = true
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream from the resolver reaches the elvis and becomes an
                    // IllegalStateException, which the inner catch shows as a toast.
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException("读取图片失败")
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val mime = context.contentResolver.getType(uri)
                // Only a MIME type containing png gives .png; null or any other type is named
                // .jpg, so the upload name is chat.png or chat.jpg.
                val ext = if (mime != null && mime.contains("png")) ".png" else ".jpg"
                val url = withContext(Dispatchers.IO) {
                    repo.uploadImage("chat$ext", base64)
                }
                // A blank URL sends nothing and shows no error.
                if (url.isNotBlank()) {
                    send(scope, sending, messages, input, emojiOpen, repo, agentId, vm, "[img]$url[/img]")
                }
            } catch (e: Exception) {
                ToastCenter.show(e.message ?: "图片发送失败", true)
            } finally {
                uploading.value = false
            }
        } catch (e: Exception) {
            // Reached only by exceptions escaping the inner block, such as one thrown by the toast
            // call or the finally step.
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
}
