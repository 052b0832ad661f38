/*
 * Reads the picked image off the main thread, Base64-encodes it and uploads it with an extension
 * chosen from its MIME type, storing any non-blank returned URL in avatarUrl; uploading stays true
 * until the finally block resets it.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.components.ToastCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    repo: com.dalrivo.shuiyue.data.Repository,
    avatarUrl: MutableState<String>
) {
    try {
        uploading.value = true
        try {
        // A null read becomes an exception, so the inner catch reports it as a toast.
        val bytes = withContext(Dispatchers.IO) { readAvatarBytes(context, uri) } ?: throw IllegalStateException("读取图片失败")
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            /**
             * 选择扩展名
             */
            val mime = context.contentResolver.getType(uri)
            // A null or unrecognised MIME type falls back to .jpg; for example, image/png gives
            // .png.
            val ext = when {
                mime?.contains("png") == true -> ".png"
                mime?.contains("webp") == true -> ".webp"
                else -> ".jpg"
            }
            val url: String = withContext(Dispatchers.IO) { uploadImage(repo, ext, b64) }
            // A blank URL leaves the current avatar unchanged.
            if (url.isNotBlank()) {
                avatarUrl.value = url
            }
        } catch (e: Exception) {
            ToastCenter.show(e.message ?: "头像上传失败", true)
        } finally {
            uploading.value = false
        }
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
