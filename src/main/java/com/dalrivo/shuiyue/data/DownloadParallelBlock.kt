/*
 * Downloads one file of known length by splitting it into byte ranges, fetching each range
 * concurrently on the IO dispatcher into its own part file, then joining the parts in order into
 * the target. A manifest.json in the working directory records the URL and length, so part files
 * left by an interrupted run of the same download are resumed. All workers share an atomic byte
 * counter and a failure slot, and reportProgress reads the counter to throttle callbacks. Part
 * files and the manifest are removed only after the joined file matches the expected length.
 */
package com.dalrivo.shuiyue.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import okhttp3.Request
import org.json.JSONObject

/** 多线程分片下载并拼装，带进度与断线续传。 */
internal suspend fun CoroutineScope.downloadParallelBlock(
    total: Long,
    dir: File,
    target: File,
    onProgress: (Int, Long) -> Unit,
    downloadUrl: String,
    bases: List<String>,
    manager: UpdateManager,
): File {
    // 分片数：约每 2.5MB 一片，限制在 6~16 之间。
    val parts = ((total / 2_621_440L).toInt() + 1).coerceIn(6, 16)
    // Ceiling division so the parts cover the whole length; for total = 100, parts = 6 and chunk =
    // 17, so the last range is 85..99.
    val chunk = (total + parts - 1) / parts
    val ranges = (0 until parts).mapNotNull { i ->
        val start = i * chunk
        val end = minOf(total - 1, start + chunk - 1)
        // Small files can leave trailing indices empty: for total = 3, chunk = 1 and indices 3 to
        // 5 start past the end, so they are dropped.
        if (start > end) null else Triple(i, start, end)
    }

    // 清单校验：不同版本禁止拼块，避免传错包。
    val manifest = File(dir, "manifest.json")
    // A missing or unreadable manifest counts as a mismatch rather than an error.
    val manifestOk = runCatching {
        val obj = JSONObject(manifest.readText())
        obj.optString("url") == downloadUrl && obj.optLong("total") == total
    }.getOrDefault(false)
    if (!manifestOk) {
        dir.listFiles { f -> f.name.startsWith("part-") }?.forEach { it.delete() }
    }
    manifest.writeText(JSONObject().apply {
        put("url", downloadUrl); put("total", total); put("at", System.currentTimeMillis())
    }.toString())

    val partFiles = ranges.associate { (i, _, _) -> i to File(dir, "part-$i") }
    // Bytes already on disk seed the counter so the first report shows resumed progress.
    val done = partFiles.values.sumOf { it.length() }.coerceAtMost(total)
    val downloaded = AtomicLong(done)
    val lastReport = AtomicLong(0L)
    val lastBytes = AtomicLong(downloaded.get())
    reportProgress(lastReport, downloaded, total, lastBytes, onProgress, force = true)

    // 失败自动切镜像重试，仅当同分片连续多次无进展才判定中断。
    val failure = AtomicReference<Exception?>(null)
    ranges.map { (index, start, end) ->
        async(Dispatchers.IO) {
            val part = partFiles[index]!!
            val size = end - start + 1
            var attempt = 0
            var stuck = 0
            while (attempt < 8 && failure.get() == null) {
                // Without a matching manifest, every attempt restarts the part from byte zero.
                var have = if (manifestOk) part.length() else 0L
                if (have > size) { part.delete(); have = 0L }
                if (have == size) return@async // 本分片已完成
                // 前两次走首个节点，之后轮换镜像。
                val base = if (attempt < 2) bases.first() else bases[attempt % bases.size]
                val url = manager.fileUrl(base, downloadUrl)
                val beforeHave = have
                val error = try {
                    // Asks only for the bytes still missing, so appended data lines up with the
                    // part's offset.
                    val rangeHeader = "bytes=${start + have}-$end"
                    val request = Request.Builder().url(url)
                        .header("Range", rangeHeader)
                        // 禁用传输压缩。
                        .header("Accept-Encoding", "identity")
                        .header("Connection", "keep-alive")
                        .get().build()
                    manager.client.newCall(request).execute().use { resp ->
                        if (resp.code != 206) throw UpdateManager.RangeUnsupported()
                        val input = resp.body?.byteStream() ?: throw IOException("空响应")
                        input.use { stream ->
                            if (have == 0L) downloaded.addAndGet(-part.length())
                            FileOutputStream(part, have > 0).use { out ->
                                val buffer = ByteArray(128 * 1024)
                                while (true) {
                                    val n = stream.read(buffer)
                                    if (n < 0) break
                                    out.write(buffer, 0, n)
                                    downloaded.addAndGet(n.toLong())
                                    reportProgress(lastReport, downloaded, total, lastBytes, onProgress, false)
                                }
                            }
                        }
                    }
                    if (part.length() != size) throw IOException("分片不完整")
                    return@async
                } catch (e: Exception) {
                    e
                }
                if (error is UpdateManager.RangeUnsupported) throw error
                attempt++
                // 有进展才清零卡顿计数。
                stuck = if (part.length() > beforeHave) 0 else stuck + 1
                // 同分片连续 4 轮无进展才放弃。
                if (stuck >= 4) { failure.compareAndSet(null, IOException("下载中断：网络不稳定，已保留进度")); return@async }
                // Linear backoff: 300 ms after the first failure, 600 ms after the second, and so
                // on.
                delay(300L * attempt)
            }
            // Reached after eight attempts or once another part has failed; compareAndSet keeps
            // only the first error.
            failure.compareAndSet(null, IOException("下载中断：网络不稳定，已保留进度"))
        }
    }.awaitAll()
    // Part files stay on disk here, so a later call with the same URL and length resumes them.
    failure.get()?.let { throw it }

    // 按序拼装，并校验总长度。
    RandomAccessFile(target, "rw").use { raf ->
        raf.setLength(total)
        // Parts are written back to back in index order, so each lands at its own start offset.
        ranges.forEach { (index, _, _) ->
            val part = partFiles[index]!!
            if (!part.exists()) throw IOException("分片缺失")
            part.inputStream().use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    raf.write(buffer, 0, n)
                }
            }
        }
    }
    if (target.length() != total) throw IOException("安装包不完整（${target.length()} / $total）")

    // Cleanup comes after the length check, so a short target leaves the parts in place for
    // resuming.
    partFiles.values.forEach { it.delete() }
    manifest.delete()
    onProgress(100, 0L)
    return target
}

/**
 * Skips calls within 400 ms of the last report unless forced. Speed is bytes per second since the
 * previous report; for example, 1,000,000 bytes over 500 ms gives 2,000,000. On the forced first
 * call the counter has not moved since lastBytes was set, so speed is 0.
 */
private fun reportProgress(
    lastReport: AtomicLong,
    downloaded: AtomicLong,
    total: Long,
    lastBytes: AtomicLong,
    onProgress: (Int, Long) -> Unit,
    force: Boolean,
) {
    val now = System.currentTimeMillis()
    val elapsed = now - lastReport.get()
    if (!force && elapsed < 400) return
    lastReport.set(now)
    val cur = downloaded.get().coerceAtMost(total)
    val prev = lastBytes.getAndSet(cur)
    val speed = if (elapsed > 0) maxOf((cur - prev) * 1000 / elapsed, 0L) else 0L
    onProgress((cur * 100 / total).toInt().coerceIn(0, 100), speed)
}
