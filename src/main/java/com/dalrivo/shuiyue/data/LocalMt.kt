/*
 * Translates Chinese text on-device into a fixed set of target languages with ML Kit, keeping one
 * translator per language. Callers go through translate, which checks support and past failure,
 * gets the translator, then calls prepare to download the model once under a per-language mutex
 * before translating in small concurrent batches. Readiness and failure are remembered per
 * language for the life of the process, so a language whose download failed is not tried again.
 */
package com.dalrivo.shuiyue.data

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LocalMt {
    private val CODES = mapOf(
        "en" to "en",
        "ja" to "ja",
        "ko" to "ko",
        "es" to "es",
        "fr" to "fr",
        "de" to "de",
        "ru" to "ru",
        "pt" to "pt",
        "ar" to "ar",
        "th" to "th",
        "vi" to "vi",
        "id" to "id",
        "tr" to "tr",
        "it" to "it",
        "hi" to "hi"
    )
    private val clients = ConcurrentHashMap<String, Translator>()
    /**
     * Languages whose model download threw; once set, prepare and translate return early.
     */
    private val failed = ConcurrentHashMap<String, Boolean>()
    /**
     * Languages whose model download completed; checked both before and inside the lock.
     */
    private val ready = ConcurrentHashMap<String, Boolean>()
    /**
     * One mutex per language, so concurrent prepare calls download a model only once.
     */
    private val prepareLocks = ConcurrentHashMap<String, Mutex>()

    fun supports(lang: String): Boolean = lang in CODES
    fun isReady(lang: String): Boolean = ready[lang] == true

    // Cached Chinese-to-target translator; null if unsupported or the client can't be created.
    private fun client(lang: String): Translator? = CODES[lang]?.let { target ->
        clients.getOrPut(lang) {
            runCatching {
                val options = TranslatorOptions.Builder()
                    .setSourceLanguage("zh")
                    .setTargetLanguage(target)
                    .build()
                Translation.getClient(options)
            }.getOrElse { return null }
        }
    }

    suspend fun prepare(lang: String): Boolean = withContext(Dispatchers.IO) {
        if (!supports(lang) || failed[lang] == true) return@withContext false
        if (ready[lang] == true) return@withContext true
        val lock = prepareLocks.getOrPut(lang) { Mutex() }
        lock.withLock {
            // Checked again under the lock, because a caller that waited may find the download
            // already finished by another coroutine.
            if (ready[lang] == true) return@withContext true
            if (failed[lang] == true) return@withContext false
            val translator = client(lang) ?: return@withContext false
            runCatching {
                // Blocks this IO thread until the model is present; any exception marks the
                // language failed.
                Tasks.await(translator.downloadModelIfNeeded(DownloadConditions.Builder().build()))
                ready[lang] = true
                true
            }.getOrElse {
                failed[lang] = true
                false
            }
        }
    }

    suspend fun translate(lang: String, texts: List<String>): Map<String, String> =
        withContext(Dispatchers.IO) {
            val results = ConcurrentHashMap<String, String>()
            // Empty input and unsupported or failed languages give an empty map rather than an
            // error.
            if (texts.isEmpty() || !supports(lang) || failed[lang] == true) return@withContext emptyMap()
            val translator = client(lang) ?: return@withContext emptyMap()
            if (!prepare(lang)) return@withContext emptyMap()

            // At most 80 texts, translated four at a time.
            texts.take(80).chunked(4).forEach { chunk ->
                val jobs = chunk.map { text ->
                    async {
                        runCatching {
                            val translated = Tasks.await(translator.translate(text)).trim()
                            // Only changed, non-blank results are kept, so texts that failed or
                            // came back unchanged are absent; duplicate inputs share one key.
                            if (translated.isNotBlank() && translated != text) {
                                results[text] = translated
                            }
                        }
                    }
                }
                // Each chunk finishes before the next starts, so 10 texts run as batches of 4, 4
                // and 2.
                jobs.awaitAll()
            }
            results.toMap()
        }
}
