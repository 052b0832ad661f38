/*
 * Reads the image at uri on the IO dispatcher, uploads the bytes as a room avatar and writes the
 * returned url into avatarUrl. A null stream, empty data or blank url is thrown and becomes an
 * error toast.
 */
package com.dalrivo.shuiyue.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取选中的图片并上传为聊天室头像，
 * 把返回的 URL 填进 [avatarUrl]。
 */
internal suspend fun pickAndUploadRoomAvatar(
    ctx: AdminCtx,
    context: Context,
    uri: Uri,
    avatarUrl: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw IllegalStateException("读取图片失败")
        if (bytes.isEmpty()) throw IllegalStateException("读取图片失败")
        // The current time in milliseconds makes each name distinct, and every name ends in .png
        // whatever the image format.
        val body = ctx.api.uploadRoomAvatar(bytes, "room-${System.currentTimeMillis()}.png")
        val url = str(body, "url")
        if (url.isBlank()) throw IllegalStateException("服务器没有返回地址")
        avatarUrl.value = url
        ctx.toast("头像已上传", false)
    } catch (ex: Exception) {
        ctx.toast(ex.message ?: "上传失败", true)
    }
    // Reached after success or any caught Exception, so uploading is reset in both cases.
    uploading.value = false
}
