package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Null when no stream opens. use closes the stream even if reading throws.
 */
internal fun readAvatarBytes(context: Context, uri: Uri): ByteArray? {
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
