/*
 * Reads an avatar's full contents from a URI through the app's content resolver.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri

/** 从 uri 读取原始字节；无法打开时返回 null。 */
internal suspend fun readAvatarBytes(context: Context, uri: Uri): ByteArray? {
    // use closes the stream even if readBytes throws.
    return context.getContentResolver().openInputStream(uri)?.use { it.readBytes() }
}
