/*
 * Downloads an update APK into the app cache and hands it to the system installer. download first
 * builds an ordered list of base URLs from the session and the node manager. It then takes one of
 * three paths: per-part fetching when a part list is given, a multi-segment Range download across
 * the probed bases when the fastest probe answered 206, or otherwise a single resumable
 * connection. Every path keeps its partial files under cacheDir/updates when it fails, so a later
 * call can resume, and reports progress through onProgress as a percentage and bytes per second.
 * canInstall, openInstallSettings and install then check the unknown-sources permission and launch
 * installation through a FileProvider URI.
 */
package com.dalrivo.shuiyue.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 更新下载与安装：先对候选节点测速，按速度选择下载源；支持分片下载、
 * 多段并行下载与单连接断点续传；安装走 FileProvider + 系统安装器。
 */
class UpdateManager(internal val context: Context, private val session: SessionStore, private val nodes: NodeManager) {
    // 调高并发上限，避免对同一节点的大量分片请求排队
    private val dispatcher = Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 32 }
    /**
     * A callTimeout of 0 removes the overall call limit, so long downloads are bounded only by the
     * 8 s connect and 15 s per-read timeouts; probeClient reuses this configuration and dispatcher
     * but caps the whole call.
     */
    internal val client = OkHttpClient.Builder()
        .dispatcher(dispatcher)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
    // 测速专用：整体调用与读取都限制在 8 秒内
    private val probeClient = client.newBuilder().callTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()

    // 候选下载源：当前节点、缓存的最快节点、其余节点，最后是会话地址；
    // 去掉末尾斜杠、空值与重复项。
    internal fun baseCandidates(): List<String> {
        // The list is built as current node, then cached fastest, then the remaining nodes, then
        // session.baseUrl. For example, current A, fastest B and nodes [A, B, C] give the URLs of
        // A, B, C, then baseUrl; if baseUrl equals one of them after trimming, distinct drops the
        // later copy.
        val nodeList = session.nodes.value
        val current = session.selectedNode
        // runCatching turns any exception from cachedFastest into null, so the candidate list is
        // still produced.
        val fastest = runCatching { nodes.cachedFastest }.getOrNull()
        return buildList {
            if (current != null) add(current)
            if (fastest != null && fastest.id != current?.id) add(fastest)
            addAll(nodeList.filter { it.id != current?.id && it.id != fastest?.id })
        }.map { it.url }
            .plus(session.baseUrl)
            .map { it.trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Any string starting with "http" (so https too) is used unchanged; anything else is appended
     * to the base, so a relative downloadUrl needs its own leading slash because bases have their
     * trailing slashes trimmed.
     */
    internal fun fileUrl(base: String, downloadUrl: String): String = if (downloadUrl.startsWith("http")) downloadUrl else base + downloadUrl

    /**
     * 下载最新版本APK。有分片时按分片下载；否则先测速各候选节点，
     * 支持 Range 时多段并行下载，不支持时走单连接下载。
     */
    suspend fun download(downloadUrl: String, parts: List<ReleasePart> = emptyList(), onProgress: (percent: Int, speedBps: Long) -> Unit): File = withContext(Dispatchers.IO) {
        // The target name is fixed, so each completed download overwrites the previous APK.
        val dir = File(context.cacheDir, "updates")
        if (!dir.exists()) dir.mkdirs()
        val fresh = File(dir, "dalrivo-update.apk")
        val bases = baseCandidates()
        if (bases.isEmpty()) throw IOException("没有可用的下载节点")
        // 有分片走分片下载
        if (parts.isNotEmpty()) {
            // A non-empty part list takes priority, and no probing happens on this path.
            return@withContext downloadParts(bases, parts, dir, fresh, onProgress)
        }
        // 并发测速，按实测速度从快到慢排序
        val probes = bases.map { base -> async { probeBase(base, downloadUrl) } }
            .awaitAll()
            .filterNotNull()
            .sortedByDescending { it.speed }
        // If no probe succeeded, the first candidate is still tried with a single connection,
        // which throws if it is unreachable too.
        val best = probes.firstOrNull()
            ?: return@withContext downloadSingle(bases.first(), downloadUrl, dir, fresh, onProgress)
        if (best.rangeOk) {
            try {
                // Every probed base is passed in speed order, and the file size comes from the
                // fastest probe.
                return@withContext downloadParallel(probes.map { it.base }, downloadUrl, best.total, dir, fresh, onProgress)
            } catch (e: RangeUnsupported) {
                // 服务端实际不支持分段，退回单连接下载
            }
        }
        // Reached when the best probe lacked Range support or when the parallel path threw
        // RangeUnsupported.
        downloadSingle(best.base, downloadUrl, dir, fresh, onProgress)
    }

    /** 分片下载：每个分片独立请求并支持续传，失败按候选节点依次重试，全部完成后合并。 */
    internal suspend fun downloadParts(bases: List<String>, parts: List<ReleasePart>, dir: File, fresh: File, onProgress: (percent: Int, speedBps: Long) -> Unit): File = coroutineScope {
        // percentDone counts bytes already on disk plus bytes fetched, and the progress ticker
        // divides it by this sum of part sizes.
        val totalSize = parts.sumOf { it.size }
        val percentDone = AtomicLong(0)
        val speedCounter = AtomicLong(0)

        // 另一个协程：定时推送速度与进度
        val speedJob = launch {
            var lastUpdate = System.currentTimeMillis()
            while (isActive) {
                delay(400)
                val now = System.currentTimeMillis()
                val bytes = speedCounter.getAndSet(0)
                val elapsedMs = (now - lastUpdate).coerceAtLeast(1)
                // An empty or zero-size part list reports 0% instead of dividing by zero.
                val percentVal = if (totalSize > 0) (percentDone.get() * 100 / totalSize).toInt().coerceIn(0, 100) else 0
                onProgress(percentVal, bytes * 1000 / elapsedMs)
                lastUpdate = now
            }
        }

        try {
            parts.mapIndexed { index, part ->
                async(Dispatchers.IO) {
                    // Part files are named by list position, so a resume matches only if the part
                    // order is unchanged.
                    val partFile = File(dir, "dalrivo-update.apk.part${index}")
                    var have = if (partFile.exists()) partFile.length() else 0L
                    // A file longer than the part cannot be a valid prefix, so it is discarded and
                    // refetched.
                    if (have > part.size) {
                        partFile.delete()
                        have = 0L
                    }
                    percentDone.addAndGet(have)
                    // A part already complete on disk needs no request.
                    if (have == part.size) return@async
                    var lastError: Throwable? = null
                    // Bases are tried in order, and each attempt resumes from whatever the earlier
                    // attempt left on disk.
                    for (base in bases) {
                        try {
                            fetchPart(fileUrl(base, part.url), partFile, have, part.size) { n ->
                                percentDone.addAndGet(n)
                                speedCounter.addAndGet(n)
                            }
                            return@async
                        } catch (e: IOException) {
                            lastError = e
                        }
                        // 保留已下载部分，下一个节点用 Range 续传
                        have = if (partFile.exists()) partFile.length() else 0L
                    }
                    // When every base fails, the last error propagates; awaitAll then fails and
                    // coroutineScope cancels the sibling parts.
                    throw lastError ?: IOException("没有可用的下载节点")
                }
            }.awaitAll()
        } finally {
            // Cancelling in finally stops the ticker on failure too; otherwise coroutineScope
            // would never complete.
            speedJob.cancel()
        }
        // 所有分片就绪：合并分片 -> 最终文件 -> 删除分片
        try {
            // Parts are concatenated in index order into the target, overwriting it.
            fresh.outputStream().use { out ->
                parts.forEachIndexed { index, _ ->
                    val partFile = File(dir, "dalrivo-update.apk.part${index}")
                    if (!partFile.exists()) throw IOException("分片${index} 不存在")
                    partFile.inputStream().use { input -> input.copyTo(out, 65536) }
                }
            }
            // 清理分片文件
            parts.forEachIndexed { index, _ ->
                val partFile = File(dir, "dalrivo-update.apk.part${index}")
                if (partFile.exists()) partFile.delete()
            }
            onProgress(100, 0)
            fresh
        } catch (e: Exception) {
            // Any merge error, including a missing part, is reported as an IOException.
            throw IOException("合并失败：${e.message}")
        }
    }

    /** 下载单个分片：已有部分用 Range 续传，服务端不给 206 则从头重下；结束后校验长度。 */
    internal fun fetchPart(url: String, dest: File, have: Long, expected: Long, onBytes: (Long) -> Unit) {
        var offset = have
        // Identity encoding keeps the body byte-for-byte, so the on-disk length can be compared
        // with the expected size.
        val builder = Request.Builder().url(url).header("Accept-Encoding", "identity")
        if (offset > 0L) builder.header("Range", "bytes=$offset-")
        client.newCall(builder.get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A 2xx status other than 206 on a resume means the server sent the whole part, so the
            // file is emptied and written from offset 0 instead of being appended.
            if (offset > 0L && resp.code != 206) {
                dest.delete()
                offset = 0L
            }
            val body = resp.body ?: throw IOException("空响应")
            body.byteStream().use { input ->
                FileOutputStream(dest, offset > 0L).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        onBytes(n.toLong())
                    }
                }
            }
        }
        // A length mismatch throws IOException, and downloadParts then moves to the next base
        // while keeping the partial file.
        if (dest.length() != expected) throw IOException("分片不完整")
    }

    /** 候选节点测速结果：文件总大小、是否支持 Range、实测速度（字节/秒）与耗时。 */
    internal data class BaseProbe(val base: String, val total: Long, val rangeOk: Boolean, val speed: Long, val ms: Long)

    /**
     * 对一个候选节点拿下载文件的大小，并粗测可达性与速度：
     * 请求前 256KB，最多读 192KB 或 3.5 秒。失败返回 null。
     */
    internal fun probeBase(base: String, downloadUrl: String): BaseProbe? {
        val url = fileUrl(base, downloadUrl)
        val started = System.currentTimeMillis()
        return try {
            // This Range asks for the first 256 KiB.
            val request = Request.Builder().url(url).header("Range", "bytes=0-262143")
                .header("Accept-Encoding", "identity").get().build()
            probeClient.newCall(request).execute().use { resp ->
                if (resp.code != 206 && !resp.isSuccessful) return null
                val rangeOk = resp.code == 206
                // With 206 the size is taken after '/' in Content-Range, e.g. "bytes
                // 0-262143/52428800" gives 52428800; a missing header or "*" gives null, and the
                // probe is discarded.
                val total = (if (rangeOk) {
                    (resp.header("Content-Range") ?: "").substringAfter('/', "").trim().toLongOrNull()
                } else {
                    resp.header("Content-Length")?.toLongOrNull()
                }) ?: return null
                val body = resp.body ?: return null
                var read = 0L
                body.byteStream().use { input ->
                    val buf = ByteArray(32768)
                    // Reading stops at 192 KiB or 3.5 s after the start, measured from before the
                    // request, so connection latency counts against the node.
                    while (read < 196608L) {
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n.toLong()
                        if (System.currentTimeMillis() - started > 3500L) break
                    }
                }
                if (read <= 0L || total <= 0L) return null
                val ms = (System.currentTimeMillis() - started).coerceAtLeast(1L)
                // Speed is bytes per second, so 196608 bytes in 800 ms gives 245760.
                BaseProbe(base, total, rangeOk, read * 1000 / ms, ms)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 多段并行下载：按候选节点数切分区间，每段用 Range 请求，失败换下一个节点；
     * 服务端不返回 206 时抛出 [RangeUnsupported]。
     */
    internal suspend fun downloadParallel(bases: List<String>, downloadUrl: String, total: Long, dir: File, target: File, onProgress: (percent: Int, speedBps: Long) -> Unit): File = coroutineScope {
        // The file is cut into one segment per base, with the segment size rounded up. For
        // example, total 10,000,001 and 3 bases give size 3,333,334, ranges 0–3333333,
        // 3333334–6666667 and 6666668–10000000, and the last segment expects 3,333,333 bytes.
        val n = bases.size.coerceAtLeast(1)
        val pSize = (total + n - 1) / n
        val done = AtomicLong(0)
        val speedCounter = AtomicLong(0)

        // 另一个协程：定时推送速度与进度
        val speedJob = launch {
            var lastAt = System.currentTimeMillis()
            while (isActive) {
                delay(400)
                val now = System.currentTimeMillis()
                val bytes = speedCounter.getAndSet(0)
                val elapsedMs = (now - lastAt).coerceAtLeast(1)
                onProgress((done.get() * 100 / total).toInt().coerceIn(0, 100), bytes * 1000 / elapsedMs)
                lastAt = now
            }
        }

        val segments = try {
            (0 until n).map { idx ->
                async(Dispatchers.IO) {
                    val a = idx * pSize
                    val b = minOf(a + pSize, total) - 1
                    val expected = (b - a + 1).coerceAtLeast(0L)
                    // The segment name includes the total and the segment count, so leftover
                    // segment files are reused only for the same size and split.
                    val segFile = File(dir, "dalrivo-update.apk.seg-$total-$n-$idx")
                    var have = if (segFile.exists()) segFile.length() else 0L
                    if (have > expected) {
                        segFile.delete()
                        have = 0L
                    }
                    done.addAndGet(have)
                    var lastError: Throwable? = null
                    // Segment idx starts with base idx, so the fastest bases take the first
                    // segments, and failures rotate through the rest.
                    for (offset in bases.indices) {
                        if (have >= expected) break
                        val base = bases[(idx + offset) % bases.size]
                        try {
                            val request = Request.Builder().url(fileUrl(base, downloadUrl))
                                .header("Accept-Encoding", "identity")
                                .header("Range", "bytes=${a + have}-$b")
                                .get().build()
                            client.newCall(request).execute().use { resp ->
                                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                                // Any 2xx status other than 206 means Range is not honoured.
                                if (resp.code != 206) throw RangeUnsupported()
                                val body = resp.body ?: throw IOException("空响应")
                                body.byteStream().use { input ->
                                    FileOutputStream(segFile, have > 0L).use { out ->
                                        val buf = ByteArray(65536)
                                        while (true) {
                                            val read = input.read(buf)
                                            if (read < 0) break
                                            out.write(buf, 0, read)
                                            done.addAndGet(read.toLong())
                                            speedCounter.addAndGet(read.toLong())
                                        }
                                    }
                                }
                            }
                        } catch (e: RangeUnsupported) {
                            // Rethrown before the IOException branch can catch it, since
                            // RangeUnsupported is an IOException. This leaves the loop, fails
                            // every segment, and lets download fall back to a single connection.
                            throw e
                        } catch (e: IOException) {
                            lastError = e
                        }
                        // 保留已下载部分，下一个节点接着续传
                        have = if (segFile.exists()) segFile.length() else 0L
                    }
                    // After every base has been tried, a short segment fails with the last network
                    // error.
                    if (have != expected) throw lastError ?: IOException("分片不完整")
                    segFile
                }
            }.awaitAll()
        } finally {
            speedJob.cancel()
        }
        // 按顺序合并各段
        FileOutputStream(target).use { out ->
            segments.forEach { seg -> seg.inputStream().use { input -> input.copyTo(out, 65536) } }
        }
        segments.forEach { it.delete() }
        onProgress(100, 0)
        target
    }

    /**
     * 单连接下载，用保留的 .part 文件断点续传；失败时保留进度。
     */
    internal fun downloadSingle(base: String, downloadUrl: String, dir: File, target: File, onProgress: (percent: Int, speedBps: Long) -> Unit): File {
        val url = fileUrl(base, downloadUrl)
        // The part name hashes only downloadUrl, so a resume can continue on a different base but
        // never mixes different URLs.
        val part = File(dir, "dalrivo-update.apk.part-" + Integer.toHexString(downloadUrl.hashCode()))
        var have = if (part.exists()) part.length() else 0L
        val builder = Request.Builder().url(url).header("Accept-Encoding", "identity")
        // 续传：用保留的 .part 发 Range 接着下（服务端不支持 206 则从头重下）
        if (have > 0L) builder.header("Range", "bytes=$have-")
        val request = builder.get().build()
        try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // The server ignored the Range, so the stale prefix is dropped and the full body
                // is written fresh.
                if (have > 0L && resp.code != 206) {
                    part.delete()
                    have = 0L
                }
                val body = resp.body ?: throw IOException("空响应")
                // With a 206 response, contentLength is only the remaining bytes, so the bytes
                // held are added; an unknown length gives -1, and a fresh download then reports
                // 0%.
                val total = if (have > 0L) body.contentLength() + have else body.contentLength()
                var lastAt = System.currentTimeMillis()
                body.byteStream().use { input ->
                    FileOutputStream(part, have > 0L).use { out ->
                        val buf = ByteArray(131072)
                        var lastBytes = have
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            have += n.toLong()
                            val now = System.currentTimeMillis()
                            val elapsed = now - lastAt
                            // Progress is reported at most once per 400 ms, with speed measured
                            // over that window.
                            if (elapsed >= 400L) {
                                val speed = (have - lastBytes) * 1000 / elapsed
                                val percent = if (total > 0L) (100 * have / total).toInt() else 0
                                onProgress(percent.coerceIn(0, 100), speed)
                                lastBytes = have
                                lastAt = now
                            }
                        }
                    }
                }
            }
            // When rename fails, the file is copied and the partial file deleted instead.
            if (!part.renameTo(target)) {
                part.copyTo(target, overwrite = true)
                part.delete()
            }
            onProgress(100, 0)
            return target
        } catch (e: Exception) {
            // 失败（断网/中断），保留已下部分供续传
            throw IOException("下载中断：${e.message ?: "网络异常"}，已保留进度")
        }
    }

    /**
     * Returns whether this app may request package installs; when it is false, callers can send
     * the user to openInstallSettings.
     */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallSettings() {
        // Opens this app's own unknown-sources page; NEW_TASK is required because the context may
        // not be an Activity.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { data = Uri.parse("package:${context.packageName}"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    }

    fun install(file: File) {
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * As an IOException subclass, it reaches the generic IOException handlers unless it is caught
     * first.
     */
    internal class RangeUnsupported : IOException("分段不支持")
}
