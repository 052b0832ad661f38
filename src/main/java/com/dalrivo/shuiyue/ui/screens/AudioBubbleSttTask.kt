/*
 * Runs one transcription for an audio URL and writes the result into the shared text and
 * visibility states. Successful text is cached under the URL.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun transcribeAudio(
    context: Context,
    url: String,
    onTranscribe: suspend (String) -> String,
    sttText: MutableState<String>,
    sttVisible: MutableState<Boolean>,
    sttBusy: MutableState<Boolean>,
) {
    // Any exception from onTranscribe becomes the fixed failure text, which is shown but never
    // cached.
    val text = runCatching { onTranscribe(url) }.getOrDefault("识别失败")
    sttText.value = text
    if (text.isNotBlank() && text != "识别失败") sttCache(context).edit().putString(url, text).apply()
    sttVisible.value = text.isNotBlank()
    // Busy is cleared last, after text and visibility are set.
    sttBusy.value = false
}
