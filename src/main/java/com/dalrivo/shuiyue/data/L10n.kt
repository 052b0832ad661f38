/*
 * Translates UI text at runtime into a selectable target language. tr() first drops text that
 * needs no translation, then checks an in-memory cache, the asset pack and learned number
 * skeletons; if none of these has a translation, it queues the text and returns it unchanged.
 * Queued texts drain in the background through translateAll, which tries the AI translator, then
 * the MT translator, then LocalMt, and stores the results in the cache. Each accepted result bumps
 * the Compose-observed version, so callers that read it recompose and call tr() again. loadPack
 * must run with a Context before the pack, the saved cache or disk saving take effect.
 */
package com.dalrivo.shuiyue.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 界面多语言 + 自动翻译：
 * 静态资源文本用 BUNDLED 与 i18n 包兜底，动态文本按需异步翻译并缓存。
 */
object L10n {

    /** 可选语言清单 */
    val languages: List<Lang> = listOf(
        Lang("system", "跟随系统 / System"),
        Lang("zh", "简体中文"),
        Lang("en", "English"),
        Lang("ja", "日本語"),
        Lang("ko", "한국어"),
        Lang("es", "Español"),
        Lang("fr", "Français"),
        Lang("de", "Deutsch"),
        Lang("ru", "Русский"),
        Lang("pt", "Português"),
        Lang("ar", "العربية"),
        Lang("th", "ไทย"),
        Lang("vi", "Tiếng Việt"),
        Lang("id", "Bahasa Indonesia"),
        Lang("tr", "Türkçe"),
        Lang("it", "Italiano"),
        Lang("hi", "हिन्दी"),
    )

    private val nativeLabels = languages.map { it.label }.toSet()
    /** 品牌名永远不翻译 */
    private val brandLabels = setOf("AI合欢")
    /**
     * tr() returns these labels and the brand name untouched, before any cache, pack or script
     * check.
     */
    private val keepOriginal = nativeLabels + brandLabels

    /**
     * Setting this bumps version and starts warmUp for the new effective code; "system" defers to
     * the device locale through effectiveCode().
     */
    @Volatile var language: String = "system"
        set(value) {
            field = value
            // 语言一变就刷新界面，并预热本机词典
            version++
            warmUp()
        }

    /** 语言/字典版本号 —— 界面用它参与 remember 的 key，变化即整体重组。 */
    var version by mutableIntStateOf(0)
        private set

    /** 在线 AI 补译开关（默认关）。开了且配置了翻译器才启用。 */
    @Volatile var aiTranslate: Boolean = false

    /** 在线 AI 翻译器（纯补充）：(targetCode, texts) -> Map(原文→译文)。 */
    @Volatile var aiTranslator: (suspend (code: String, texts: List<String>) -> Map<String, String>)? = null

    /** 机器翻译器：(targetCode, texts) -> Map(原文→译文)。 */
    @Volatile var mtTranslator: (suspend (code: String, texts: List<String>) -> Map<String, String>)? = null

    // 失败退避时间戳：在线调用挂了就冷却一段时间，别每次都去敲它
    @Volatile private var aiBackoffUntil = 0L
    @Volatile private var mtBackoffUntil = 0L
    /**
     * Per-text requeue cooldown used by enqueue; the AI and MT backoffs in translateAll use their
     * own fixed delays instead.
     */
    private const val RETRY_MS = 300_000L          // 5 分钟
    /**
     * The AI path needs the switch on, a translator set and its backoff passed; MT needs only a
     * translator and its backoff, and translateAll's force flag bypasses that backoff.
     */
    private fun aiReady() = aiTranslate && aiTranslator != null && System.currentTimeMillis() > aiBackoffUntil
    private fun mtReady() = mtTranslator != null && System.currentTimeMillis() > mtBackoffUntil

    /**
     * Pack lookup is by language code, then by source text; a non-primitive value becomes an empty
     * string, which every lookup treats as a miss.
     */
    private var pack: Map<String, Map<String, String>> = emptyMap()
    // 翻译缓存 key = "$code\u0000$text" —— 跨语言永不串污
    private val cache = ConcurrentHashMap<String, String>()
    /**
     * Each entry is "s" or "t" (skeleton or full text), then the code, then the text, joined by
     * NUL, so one set serves both kinds and all languages.
     */
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val lastTry = ConcurrentHashMap<String, Long>()   // 每条文本上次尝试时间（失败也冷却，不无限重试）
    /**
     * Script ids returned by scriptOf; 0 means the character is not counted.
     */
    private const val S_HAN = 1
    private const val S_KANA = 2
    private const val S_HANGUL = 3
    private const val S_LATIN = 4
    private const val S_CYRIL = 5
    private const val S_ARAB = 6
    private const val S_DEVA = 7
    private const val S_THAI = 8
    private const val S_GREEK = 9
    private const val S_HEBREW = 10
    /**
     * SupervisorJob keeps one failing save, drain or warmUp launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 缓存落盘：翻译跨重启保留
    @Volatile private var cacheFile: File? = null
    /**
     * Set and cleared under the object's lock so that at most one delayed save is pending.
     */
    @Volatile private var saveScheduled = false
    /**
     * Set only after the asset pack parses; until then loadPack can run again and reload the cache
     * file.
     */
    @Volatile private var loaded = false

    fun loadPack(context: Context) {
        if (loaded) return
        try {
            // The file is assigned before anything can fail, so scheduleSave works even if the
            // asset pack later fails to load.
            cacheFile = File(context.filesDir, "l10n_cache_v2.json")
            // 0) 先把上次的缓存读回来，界面秒开
            cacheFile?.takeIf { it.exists() }?.let { f ->
                try {
                    // Any read or parse failure skips the saved cache silently and continues with
                    // the asset pack.
                    val j = Json.parseToJsonElement(f.readText()).jsonObject
                    j.forEach { (k, v) ->
                        val p = v as? JsonPrimitive ?: return@forEach
                        val tv = p.contentOrNull ?: return@forEach
                        // 净化：跳过译文与原文相同的无效条目
                        val kp = k.substringAfter('\u0000', "")
                        if (kp.isNotBlank() && tv == kp) return@forEach
                        cache[k] = tv
                    }
                } catch (_: Throwable) {}
            }
            // 1) 资产兜底 → 本地同步读
            val text = context.assets.open("i18n_pack.json").bufferedReader().use { it.readText() }
            val j = Json.parseToJsonElement(text).jsonObject
            // A missing or malformed asset throws into the outer catch, leaving pack empty and
            // loaded false.
            pack = j.mapValues { (_, v) -> v.jsonObject.mapValues { (_, w) -> runCatching { w.jsonPrimitive.content }.getOrDefault("") } }
            loaded = true
            // Bumping makes screens drawn before the pack loaded translate again.
            version++
        } catch (_: Throwable) {}
    }
    // 把缓存防抖落盘（防连续产生大量写，最多 ~2.5s 落一次）
    private fun scheduleSave() {
        // Nothing is saved before loadPack has set the file.
        val f = cacheFile ?: return
        synchronized(this) {
            // Only the first caller in a window schedules the write; later calls return until the
            // delayed coroutine clears the flag.
            if (saveScheduled) return
            saveScheduled = true
        }
        scope.launch {
            delay(2500)
            // The flag is cleared before writing, so entries added during the write schedule
            // another save.
            synchronized(this@L10n) { saveScheduled = false }
        runCatching {
            // 只落前 3 万条，防文件无限膨胀
            val obj = buildJsonObject { cache.entries.take(30000).forEach { (k, v) -> put(k, v) } }
            // Write failures are swallowed by runCatching.
            f.writeText(obj.toString())
        }
        }
    }

    /**
     * 预热本机翻译词典：在后台准备当前语言的离线词典。
     * tr() 仍是闭环，没准备好时返回原文不白屏。
     */
    fun warmUp() {
        val code = effectiveCode()
        // Chinese needs no local model, and LocalMt is not asked about unsupported codes.
        if (code == "zh" || !LocalMt.supports(code)) return
        if (LocalMt.isReady(code)) return
        // Prepare errors are ignored; tr() keeps returning the original text until translations
        // arrive.
        scope.launch { runCatching { LocalMt.prepare(code) } }
    }

    /**
     * A blank mode falls back to "system"; other values pass through unchanged.
     */
    fun resolve(mode: String): String = mode.ifBlank { "system" }

    fun effectiveCode(): String {
        if (language != "system") return language
        // Java reports Indonesian as "in", which is mapped to "id" to match the language list.
        val sys = Locale.getDefault().language.lowercase().let { if (it == "in") "id" else it }   // e.g. "zh", "en", "ja"
        // zh-TW/zh-HK 也映射到简体
        if (sys.startsWith("zh")) return "zh"
        // Unlisted system languages fall back to English; for example, "sv" gives "en".
        return if (sys in languages.map { it.code }) sys else "en"
    }

    fun isChinese(): Boolean = effectiveCode() == "zh"

    private val EN_WORDS = setOf(
        "the", "and", "you", "are", "is", "to", "of", "in", "it", "that", "for", "on", "with",
        "this", "be", "have", "not", "but", "what", "your", "from", "can", "all", "was", "were",
        "they", "we", "my", "me", "hi", "hello", "thanks", "thank", "good", "yes", "no", "ok",
        "okay", "how", "who", "when", "where", "why", "do", "does"
    )
    private fun looksEnglish(t: String): Boolean {
        val words = t.lowercase().split(Regex("[^a-z']+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return false
        val hits = words.count { it in EN_WORDS }
        // For "how are you doing", 3 of 4 words hit and 3*2 >= 4, so it reads as English; "Bonjour
        // mon ami" has 0 hits and fails.
        return hits >= 1 && hits * 2 >= words.size
    }

    /** 这段文本值得且需要送去翻译吗？ */
    private fun needsTranslation(text: String, code: String): Boolean {
        val s = text.trim()
        if (s.isEmpty()) return false
        val letters = s.any { it.isLetter() }  // 内容必须含真文字
        if (!letters) return false
        // 语言名、版本戳等不翻译
        if (s in NO_TRANSLATE) return false
        if (VERSION_LIKE.matches(s)) return false
        // 模型名/ID（如 Qwen3.5-Plus、deepseek-v3、GPT-4o、iPhone 16）不是可翻译的自然语言，
        // 直接保留原文
        if (looksLikeProperName(s)) return false
        // 按文本所含脚本与目标语言判断
        val scripts = HashSet<Int>()
        // Digits, spaces and punctuation map to 0 and are ignored, so only letter scripts decide.
        s.forEach { c -> val t = scriptOf(c); if (t > 0) scripts.add(t) }
        if (scripts.isEmpty()) return false
        // For zh, mixed text like "打开 Settings" has Han plus Latin and nothing else, so it is left
        // alone, while pure Latin "Settings" is translated.
        return when (code) {
            // 目标是中文：纯拉丁文本或含其它非汉字脚本才翻
            "zh" -> (scripts.size == 1 && S_LATIN in scripts) || S_KANA in scripts ||
                S_HANGUL in scripts || S_CYRIL in scripts || S_ARAB in scripts ||
                S_DEVA in scripts || S_THAI in scripts || S_GREEK in scripts || S_HEBREW in scripts
            // 目标是音节/字母文字：若源已含同一套脚本 => 跳过
            "ja" -> S_KANA !in scripts
            "ko" -> S_HANGUL !in scripts
            "ru" -> S_CYRIL !in scripts
            "ar" -> S_ARAB !in scripts
            "hi" -> S_DEVA !in scripts
            "th" -> S_THAI !in scripts
            // 其它目标语言一律翻；只有目标是英文且文本是纯拉丁、读起来已像英文时跳过
            else -> !(scripts.size == 1 && S_LATIN in scripts && code == "en" && looksEnglish(s))
        }
    }

    // 缓存命中；译文与原文相同视为无效，顺手清掉
    private fun cachedOk(key: String, src: String): String? {
        val hit = cache[key] ?: return null
        // A translation identical to its source counts as a miss and is removed, so the text can
        // be queued again.
        if (hit == src) {
            cache.remove(key)
            return null
        }
        return hit
    }

    /**
     * The NUL separator keeps the same text in different languages in separate entries.
     */
    private fun cacheKey(code: String, text: String) = "$code\u0000$text"

    /**
     * Digit runs with optional .,: groups count as one number, so "3.5", "1,000" and "12:30" each
     * match once.
     */
    private val NUM_RE = Regex("\\d+(?:[.,:]\\d+)*")
    private fun skeletonOf(t: String): Pair<String, List<String>>? {
        val nums = NUM_RE.findAll(t).map { it.value }.toList()
        if (nums.isEmpty()) return null
        var i = 0
        // For "Buy 3 get 12", this yields "Buy {0} get {1}" with ["3", "12"].
        val skel = NUM_RE.replace(t) { "{" + (i++) + "}" }
        return skel to nums
    }
    private fun fillNumbers(tpl: String, nums: List<String>): String {
        var out = tpl
        // Placeholders are replaced by index; a template that lacks {N} drops that number.
        nums.forEachIndexed { idx, n -> out = out.replace("{$idx}", n) }
        return out
    }
    // 记住骨架翻译：存"带 {0} 占位的骨架"->"带同样占位的目标译文"
    internal fun rememberSkeleton(code: String, src: String, dst: String) {
        // Masked texts contain {pN} markers whose digits NUM_RE would also number, so they are not
        // learned.
        if (src.contains("{p")) return
        val (srcSkel, _) = skeletonOf(src) ?: return
        val (dstSkel, _) = skeletonOf(dst) ?: return
        // Keyed by the source skeleton; fillNumbers later puts the source's Nth number wherever
        // the stored target has {N}.
        skeletonCache[code + "\u0000" + srcSkel] = dstSkel
    }
    /**
     * Only cache is written by scheduleSave, so learned skeletons do not survive a restart.
     */
    private val skeletonCache = ConcurrentHashMap<String, String>()

    // 把 PUA 发送令牌转成占位（{p0}{p1}…），原文结构原样送去翻译、不被吃掉；回来再塞回。
    private val EMOJI_TOKEN = Regex("\\[qq:e\\d+]|[\\uE000-\\uE03B]")
    private fun maskPua(t: String): Pair<String, List<String>> {
        if (!EMOJI_TOKEN.containsMatchIn(t)) return t to emptyList()
        val list = ArrayList<String>()
        // Each token becomes {pN} in order; for example, "a[qq:e5]b" becomes "a{p0}b", with the
        // token stored at index 0.
        val sb = EMOJI_TOKEN.replace(t) { m -> list.add(m.value); "{p${list.size - 1}}" }
        return sb to list
    }
    private fun restorePua(t: String, toks: List<String>): String {
        if (toks.isEmpty() || !t.contains("{p")) return t
        var out = t
        toks.forEachIndexed { i, tok -> out = out.replace("{p$i}", tok) }
        return out
    }

    fun tr(text: String): String {
        // 读一下 version，让调用方随语言/字典变化重组
        @Suppress("UNUSED_VARIABLE") val v = version
        val code = effectiveCode()
        if (text.isBlank()) return text
        if (text in keepOriginal) return text
        if (!needsTranslation(text, code)) return text
        val (masked, toks) = maskPua(text)
        val key = cacheKey(code, masked)
        // The cache is keyed by the masked text, so texts that differ only in tokens share one
        // entry.
        cachedOk(key, masked)?.let { return restorePua(it, toks) }
        // 查资源包，命中就直接用
        val packHit = pack[code]?.get(text) ?: pack[code]?.get(masked)
        if (!packHit.isNullOrBlank()) { cache[key] = packHit; return restorePua(packHit, toks) }
        // 字符级没命中且不含令牌：尝试骨架翻译（含数字的文本），命中就填数字立刻露出
        if (toks.isEmpty()) {
            skeletonOf(masked)?.let { (skelM, nums) ->
                val skelKey = code + "\u0000" + skelM
                val learnedSkel = skeletonCache[skelKey]
                // With "Buy {0} get {1}" learned, "Buy 5 get 7" returns the stored target with 5
                // and 7 filled in, without any queueing.
                if (learnedSkel != null) return restorePua(fillNumbers(learnedSkel, nums), toks)
                // Only the skeleton is queued; the original shows until drain stores it and
                // translateAll bumps version.
                enqueue(code, skelM, true)
                return text
            }
        }
        // 资源包也查不到就入队异步翻译，先返回原文
        enqueue(code, masked, false)
        return text
    }

    /** 资源文本翻译（静态 key）：先查内置字典，查不到就把 key 本身交给 tr。 */
    fun t(key: String): String {
        // Unknown keys are translated as literal text.
        val builtin = BUNDLED[key] ?: return tr(key)
        return tr(builtin)
    }

    /** 页面打开时把本页尚无译文的文本批量预翻译（一批最多 80 条），之后再补翻一次没译出的。 */
    suspend fun prefetch(texts: List<String>) {
        val code = effectiveCode()
        val work = ArrayList<String>()
        for (raw in texts) {
            val s = raw.trim()
            if (s.isEmpty() || !needsTranslation(s, code)) continue
            val text = maskPua(s).first
            val key = cacheKey(code, text)
            if (cachedOk(key, text) != null) continue
            val hit = pack[code]?.get(s) ?: pack[code]?.get(text)
            if (!hit.isNullOrBlank()) { cache[key] = hit; continue }
            // Duplicates are dropped by a linear scan; texts past the first 80 wait for the retry
            // below.
            if (text !in work) work.add(text)
        }
        if (work.isEmpty()) return
        // force lets the MT translator run even inside its backoff window.
        val batch = work.take(80)
        // 统一入口：先在线 AI，再在线 MT，最后本机离线
        translateAll(code, batch, force = true, onResult = { src, dst ->
            cache[cacheKey(code, src)] = dst
            rememberSkeleton(code, src, dst)
        })
        // translateAll already bumps when it stores results; this one bumps regardless.
        bump()
        // 二次保险：隔 3 秒再补翻一次没译出的
        val missed = work.filter { cache[cacheKey(code, it)].isNullOrBlank() }
        if (missed.isNotEmpty()) {
            // The retry runs on the object's scope, so prefetch returns without waiting for it.
            scope.launch {
                kotlinx.coroutines.delay(3000)
                translateAll(code, missed, force = true, onResult = { src, dst ->
                    cache[cacheKey(code, src)] = dst; rememberSkeleton(code, src, dst)
                })
                bump()
            }
        }
    }

    /**
     * 把一批文本翻译一次、按原文返回译文（一次最多送 80 条）。
     * 已有缓存或资源包译文的直接返回；没译出来的不在结果里（调用方显示原文）。
     */
    suspend fun translateBatch(texts: List<String>): Map<String, String> {
        val code = effectiveCode()
        val out = HashMap<String, String>()
        val maskedToOrig = HashMap<String, String>()       // masked -> 原始含发送令牌文本
        val todo = ArrayList<String>()
        for (tr in texts) {
            val s = tr.trim()
            if (s.isEmpty() || !needsTranslation(s, code)) continue
            val (m, toks) = maskPua(s)
            val key = cacheKey(code, m)
            val cached = cachedOk(key, m)
            if (!cached.isNullOrBlank()) { out[s] = restorePua(cached, toks); continue }
            val hit = pack[code]?.get(s) ?: pack[code]?.get(m)
            if (!hit.isNullOrBlank()) { cache[key] = hit; out[s] = restorePua(hit, toks); continue }
            maskedToOrig[m] = s
            if (m !in todo) todo.add(m)
        }
        if (todo.isEmpty()) return out
        val newCache = LinkedHashMap<String, String>()
        // Unlike prefetch, texts past 80 are not retried and force is off, so MT is skipped during
        // its backoff.
        val batch = todo.take(80)
        // 统一入口：先在线 AI，再在线 MT，最后本机离线
        translateAll(code, batch, onResult = { src, dst -> newCache[src] = dst })
        // Results are cached and learned, then mapped back to the original with that original's
        // own tokens restored.
        for ((m, d) in newCache) {
            cache[cacheKey(code, m)] = d; rememberSkeleton(code, m, d)
            val orig = maskedToOrig[m] ?: continue
            out[orig] = restorePua(d, maskPua(orig).second)
        }
        return out
    }

    private fun bump() { version++ }

    private fun enqueue(code: String, text: String, skeleton: Boolean) {
        // The kind and code prefix lets each drain take only its own entries.
        val pk = (if (skeleton) "s\u0000" else "t\u0000") + code + "\u0000" + text
        // 冷却里的直接不排（无论成败），避免后台不停敲失败的接口
        val now = System.currentTimeMillis()
        // A text tried within RETRY_MS is not queued again, whatever the outcome; a try at 0 ms
        // blocks requeueing until 300000 ms.
        lastTry[pk]?.let { if (now - it < RETRY_MS) return }
        // Already-queued texts stop here; lastTry is set only for newly queued ones.
        if (!pending.add(pk)) return
        lastTry[pk] = now
        scope.launch {
            // 稍等片刻攒一批再处理（骨架等得更短）
            delay(if (skeleton) 120 else 250)
            drain(code, skeleton)
        }
    }

    private suspend fun drain(code: String, skeleton: Boolean) {
        val p = (if (skeleton) "s\u0000" else "t\u0000") + code + "\u0000"
        val batch = pending.filter { it.startsWith(p) }.map { it.removePrefix(p) }.ifEmpty { return }
        // Everything is removed from pending and translated in chunks of at most 60.
        batch.forEach { pending.remove(p + it) }
        // 统一入口：先在线 AI，再在线 MT，最后本机离线
        for (chunk in batch.chunked(60)) translateAll(code, chunk, onResult = { src, dst ->
            if (skeleton) skeletonCache[code + "\u0000" + src] = dst
            else { cache[code + "\u0000" + src] = dst; rememberSkeleton(code, src, dst) }
        })
    }

    /**
     * 统一入口：把一批文本译成 target。
     * 优先级：在线 AI（开启且未冷却）→ 在线 MT（force 或未冷却）
     *         → 本机离线小模型（只翻中文源）。
     * onResult(原文, 译文) 到达即回填。
     */
    private suspend fun translateAll(
        target: String, texts: List<String>, force: Boolean = false,
        onResult: (String, String) -> Unit,
    ) {
        // Tracks whether any tier produced a result, which decides the bump and save at the end.
        var changed = false
        var remaining = texts.filter { it.isNotBlank() }
        if (remaining.isEmpty()) return

        // 1) 在线 AI
        if (aiReady()) {
            // An exception or null result counts as an empty map; only a fully empty result sets
            // the 60 s AI backoff, and a partial one does not.
            val r = runCatching { aiTranslator?.invoke(target, remaining) }.getOrNull() ?: emptyMap()
            val done = collectResults(onResult, r)
            if (done.isNotEmpty()) changed = true
            // 没译出来就记冷却，免得每次都敲
            if (r.isEmpty()) aiBackoffUntil = System.currentTimeMillis() + 60_000
            remaining = remaining.filterNot { it in done }
        }
        // 2) 在线 MT，挂了就冷却
        if (remaining.isNotEmpty() && (force || mtReady())) {
            // Only an exception or a null response sets the 20 s MT backoff; an empty map leaves
            // MT ready.
            val r = runCatching { mtTranslator?.invoke(target, remaining) }.getOrNull()
            if (r == null) mtBackoffUntil = System.currentTimeMillis() + 20_000
            else { val done = collectResults(onResult, r); if (done.isNotEmpty()) changed = true
                   remaining = remaining.filterNot { it in done } }
        }

        // 3) 本机小模型（零配置保底）：只翻中文源，非中文源留原文。
        if (remaining.isNotEmpty() && LocalMt.supports(target) && remaining.any { looksChineseSource(it) }) {
            val zh = remaining.filter { looksChineseSource(it) }
            val local = runCatching { LocalMt.translate(target, zh) }.getOrNull()
            val done = collectResults(onResult, local ?: emptyMap())
            if (done.isNotEmpty()) changed = true
        }

        // Refresh and persist only when at least one translation was accepted.
        if (changed) { bump(); scheduleSave() }
    }

    // 把一批结果记上并回调上屏，返回成功译出的原文集合
    private fun collectResults(onResult: (src: String, dst: String) -> Unit, res: Map<String, String>): Set<String> {
        val done = HashSet<String>()
        // Blank or unchanged results are dropped, so those texts stay in the remaining list for
        // the next tier.
        res.forEach { (src, dst) -> if (dst.isNotBlank() && dst != src) { onResult(src, dst); done.add(src) } }
        return done
    }

    /** 像模型名/产品ID/版本号（需保留原文不翻译）：短、含字母数字混合。 */
    private val ID_LIKE = Regex("^[A-Z][A-Z0-9._\\-]{1,24}$")   // 大写ID：DEEPSEEK-V3
    private val MODEL_LIKE = Regex("^[A-Za-z0-9][A-Za-z0-9 ._\\-+/:]{1,40}$")  // 短串含字母数字
    /**
     * Matches stamps like "2.1.0" or "3.4(12)".
     */
    private val VERSION_LIKE = Regex("^[0-9.]+[（(]?[0-9]*[)）]?$")
    /**
     * "iPhone 16" matches MODEL_LIKE, has 2 words and mixes digits and letters, so it is kept;
     * "Open settings" has no digit and is translated.
     */
    private fun looksLikeProperName(t: String): Boolean {
        // 大写ID，或短串既有数字又有字母（Qwen3.5-Plus、deepseek-v3、iPhone 16）
        if (ID_LIKE.matches(t)) return true
        if (!MODEL_LIKE.matches(t)) return false
        // 短(≤4 词) + 既有数字又有字母 => 专有名词，不翻
        val words = t.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Strings longer than 4 words are treated as sentences even if they contain digits.
        if (words.size > 4) return false
        val hasDigit = t.any { it.isDigit() }
        val hasLetter = t.any { it.isLetter() }
        return hasDigit && hasLetter
    }

    /** 明显中文源句（用于兜底挑出能交给本机翻译模型的）。 */
    private fun looksChineseSource(t: String): Boolean {
        // Any kana excludes the text: "日本語です" fails, while "你好" passes.
        var han = 0; var kana = 0
        t.forEach { c -> when (scriptOf(c)) { S_HAN -> han++; S_KANA -> kana++ ; else -> {} } }
        return han > 0 && kana == 0
    }

    // 字符所属的书写脚本（0 = 不计入的字符）
    private fun scriptOf(c: Char): Int = when (c) {
        in '\u4e00'..'\u9fff', in '\u3400'..'\u4dbf', in '\uf900'..'\ufaff' -> S_HAN
        in '\u3040'..'\u30ff' -> S_KANA
        in '\uac00'..'\ud7af', in '\u1100'..'\u11ff' -> S_HANGUL
        in 'A'..'Z', in 'a'..'z', in '\u00c0'..'\u024f', in '\u1e00'..'\u1eff' -> S_LATIN
        in '\u0400'..'\u04ff' -> S_CYRIL
        in '\u0600'..'\u06ff', in '\u0750'..'\u077f', in '\ufb50'..'\ufdff' -> S_ARAB
        in '\u0900'..'\u097f' -> S_DEVA
        in '\u0e00'..'\u0e7f' -> S_THAI
        in '\u0370'..'\u03ff' -> S_GREEK
        in '\u0590'..'\u05ff' -> S_HEBREW
        else -> 0
    }

    // 不需要翻译的：语言名（翻了也没有意义）
    private val NO_TRANSLATE = setOf(
        "跟随系统 / System", "简体中文", "English", "日本語", "한국어", "Español", "Français",
        "Deutsch", "Русский", "Português", "العربية", "ไทย", "Tiếng Việt", "Bahasa Indonesia",
        "Türkçe", "Italiano", "हिन्दी",
    )

    // —— 内置字典：核心页的资源 key → 中文原文，交给 tr() 翻译 ——
    private val BUNDLED: Map<String, String> = mapOf(
        "tab.explore" to "探索", "tab.create" to "创作", "tab.match" to "匹配", "tab.chat" to "聊天", "tab.mine" to "我的",
        "settings.title" to "设置", "settings.account" to "账号", "settings.display" to "显示",
        "settings.lines" to "线路", "settings.version" to "版本", "settings.about" to "关于",
        "settings.language" to "语言", "settings.check" to "检查更新", "settings.current" to "当前版本",
        "settings.testAll" to "测试全部线路",
        "prefs.title" to "用户偏好设置", "prefs.recommend" to "推荐偏好", "prefs.content" to "内容偏好",
        "prefs.reading" to "阅读与聊天", "prefs.notify" to "消息提醒", "prefs.play" to "播放",
    )

    /**
     * code is what effectiveCode and the translators receive; label is the display name, which
     * tr() never translates.
     */
    data class Lang(val code: String, val label: String)
}
