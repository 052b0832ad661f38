/*
 * Returns a cached copy of a voice clip, downloading it from its URL into the app cache when
 * needed.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL

// 缓存中已有不小于 500 字节的文件时直接复用，否则重新下载；失败返回 null
internal fun downloadVoiceFile(url: String, context: Context): File? = runCatching {
    val f = File(context.cacheDir, "voice-${url.hashCode()}.m4a")
    if (!f.exists() || f.length() < 500L) {
        // Copying into a .part file and renaming means f only appears once the whole stream has
        // been written.
        val tmp = File(context.cacheDir, f.name + ".part")
        try {
            URL(url).openStream().use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
            if (!tmp.renameTo(f)) error("rename failed")
        } finally {
            // After a successful rename tmp no longer exists, so this only removes leftovers from
            // a failed copy.
            tmp.delete()
        }
    }
    f
}.getOrNull()
