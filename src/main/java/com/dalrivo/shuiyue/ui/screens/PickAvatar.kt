/*
 * Reads a picked image off the main thread, Base64-encodes it and uploads it with an extension
 * chosen from its MIME type, reporting through the shared busy, message and user states.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAvatar(context: Context, uri: Uri, busy: MutableState<Boolean>, repo: Repository, user: MutableState<User?>, message: MutableState<String>) {
    try {
        busy.value = true
        try {
            // A null read throws here, so the inner catch shows its text in message like any other
            // failure.
            val bytes = withContext(Dispatchers.IO) { readAvatarBytes(context, uri) } ?: error("读取图片失败")
            if (bytes.size > 8 * 1024 * 1024) error("头像不能超过 8MB")
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // Substring match, so image/png gives .png; a null or any other type falls back to
            // .jpg.
            val ext = context.contentResolver.getType(uri)?.let { m ->
                when {
                    m.contains("png") -> ".png";
                    m.contains("webp") -> ".webp";
                    m.contains("gif") -> ".gif";
                    else -> ".jpg"
                }
            } ?: ".jpg"
            val url = withContext(Dispatchers.IO) { uploadAvatarUrl(repo, ext, b64) }
            // A blank URL leaves user and message unchanged, and a null user stays null.
            if (url.isNotBlank()) { user.value = user.value?.copy(avatarUrl = url, avatarPending = false); message.value = "头像已更新" }
        } catch (e: Exception) {
            message.value = e.message ?: "头像上传失败"
        }
        busy.value = false
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
