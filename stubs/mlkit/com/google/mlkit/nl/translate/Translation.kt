// Stand-in for ML Kit's on-device translation, which no reachable registry serves. It has no
// translation model: downloading one fails, as it does on a device without network, so the app's
// LocalMt marks the language as failed and falls back to the server's translation.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(text: String): Task<String>
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
            Tasks.forException(IllegalStateException("no translation model for ${options.targetLanguage}"))

        override fun translate(text: String): Task<String> =
            Tasks.forException(IllegalStateException("translation model not downloaded"))
    }
}
