/*
 * Reads the picked file on the IO dispatcher, uploads it under a name built from the release's
 * versionName, and writes the returned URL and a size note into the form state. Errors are caught
 * and reported, so uploading is reset to false after either outcome.
 */
package com.dalrivo.shuiyue.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal suspend fun uploadReleaseFile(
    existing: JsonObject?,
    ctx: AdminCtx,
    context: Context,
    uri: Uri,
    downloadUrl: MutableState<String>,
    uploadNote: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            // A null stream becomes an empty array, which then fails the same way an empty file
            // does.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        }
        if (bytes.isEmpty()) throw IllegalStateException("读取文件失败")
        // With no existing release, the file is named dalrivo-shuiyue-new.apk.
        val fileName = "dalrivo-shuiyue-${existing?.str("versionName") ?: "new"}.apk"
        val result = ctx.api.uploadRelease(bytes, fileName)
        val url = result.str("url")
        // A blank URL counts as failure.
        if (url.isBlank()) throw IllegalStateException("服务器没有返回地址")
        downloadUrl.value = url
        uploadNote.value = "已上传 ${adminSize(bytes.size)}"
        ctx.toast("安装包已上传", false)
    } catch (e: Exception) {
        // downloadUrl keeps its earlier value when any step fails.
        uploadNote.value = "上传失败：${e.message ?: ""}"
        ctx.toast(e.message ?: "上传失败", true)
    }
    uploading.value = false
}
