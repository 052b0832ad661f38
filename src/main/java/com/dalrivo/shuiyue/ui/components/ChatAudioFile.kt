/*
 * Fetches chat voice audio into the cache directory and returns the local file, or null if any
 * step throws.
 */
package com.dalrivo.shuiyue.ui.components

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL

// 按 URL 把语音下载到缓存目录，已有不小于 500 字节的缓存文件则直接复用
internal fun loadChatAudioFile(
    context: Context,
    url: String,
): File? {
    return runCatching {
        val file = File(context.cacheDir, "voice-${url.hashCode()}.m4a")
        if (!file.exists() || file.length() < 500) {
            // The download goes to a .part file first and is renamed only after the copy finishes,
            // so an interrupted download never sits under the final name.
            val part = File(context.cacheDir, "${file.name}.part")
            URL(url).openStream().use { input -> FileOutputStream(part).use { output -> input.copyTo(output) } }
            if (!part.renameTo(file)) {
                part.delete()
                error("rename failed")
            }
        }
        file
    }.getOrNull()
}
