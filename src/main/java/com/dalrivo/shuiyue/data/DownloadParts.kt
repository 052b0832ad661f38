/*
 * Downloads a release split into parts in parallel, resumes from part files kept under dir/parts,
 * then joins them in list order into target. A stamp built from each part's url and size shows
 * whether leftover part files belong to the same release; if not, they are deleted first. Each
 * part runs in its own IO coroutine that retries across bases, adding bytes to a shared counter
 * that drives throttled progress reports. Once every part is complete, the parts are checked by
 * length, joined, and removed.
 */
package com.dalrivo.shuiyue.data

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.downloadParts(
    manager: UpdateManager,
    parts: List<ReleasePart>,
    dir: File,
    target: File,
    onProgress: (Int, Long) -> Unit,
    bases: List<String>,
): File {
    val total = parts.sumOf { it.size }
    val partsDir = File(dir, "parts").apply { mkdirs() }
    // Any change in a part's url or size changes the stamp, so stale part files are never resumed.
    val stamp = parts.joinToString("|") { "${it.url}:${it.size}" }
    val stampFile = File(partsDir, "stamp.txt")
    val sameRelease = runCatching {
        stampFile.exists() && stampFile.readText() == stamp
    }.getOrDefault(false)
    if (!sameRelease) {
        partsDir.listFiles { file -> file.name.startsWith("p") }?.forEach { it.delete() }
    }
    stampFile.writeText(stamp)
    val partFiles = parts.mapIndexed { index, _ -> File(partsDir, "p$index") }
    // Bytes already on disk count as done, so progress after a restart starts at the resumed
    // amount rather than zero.
    val baseDone = partFiles.sumOf { if (it.exists()) it.length().coerceAtMost(total) else 0L }
    val downloaded = AtomicLong(baseDone)
    val lastReport = AtomicLong(0)
    val lastBytes = AtomicLong(downloaded.get())

    // Reports at most every 400 ms unless forced. Speed is bytes since the previous report per
    // second: 250000 bytes in 500 ms gives 500000.
    fun report(force: Boolean) {
        val now = System.currentTimeMillis()
        val elapsedMs = now - lastReport.get()
        if (!force && elapsedMs < 400) {
            return
        }
        lastReport.set(now)
        val current = downloaded.get().coerceAtMost(total)
        val previous = lastBytes.getAndSet(current)
        val speed = if (elapsedMs > 0) {
            ((current - previous) * 1000 / elapsedMs).coerceAtLeast(0L)
        } else {
            0L
        }
        onProgress(
            ((current * 100) / total).toInt().coerceIn(0, 100),
            speed,
        )
    }
    report(force = true)

    partFiles.mapIndexed { index, file ->
        async(Dispatchers.IO) {
            val part = parts[index]
            if (part.size <= 0) {
                throw IOException("分片数据异常")
            }
            var attempt = 0
            // Consecutive failed attempts that left the part file no larger than before.
            var stalls = 0
            while (attempt < 10) {
                // The existing file length is the resume offset passed to fetchPart.
                var skip = if (file.exists()) file.length() else 0L
                if (skip > part.size) {
                    file.delete()
                    skip = 0L
                }
                if (skip == part.size) {
                    return@async
                }
                try {
                    // Attempts rotate over bases: with two bases, attempt 3 uses bases[1].
                    manager.fetchPart(manager.fileUrl(bases[attempt % bases.size], part.url), file, skip, part.size) { added ->
                        downloaded.addAndGet(added.toLong())
                        report(force = false)
                    }
                    return@async
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (error: Exception) {
                    attempt += 1
                    val after = if (file.exists()) file.length() else 0L
                    if (after > skip) {
                        stalls = 0
                    } else {
                        stalls += 1
                    }
                    // Five failures in a row without the file growing stop early. Any growth
                    // resets the count.
                    if (stalls >= 5) {
                        throw IOException("下载中断：网络不稳定，已保留进度")
                    }
                    // Backoff grows linearly: the third failure waits 1200 ms.
                    delay(attempt * 400L)
                }
            }
            throw IOException("下载中断：网络不稳定，已保留进度")
        }
    }.awaitAll()

    // Parts are written one after another from offset 0, so list order fixes byte order in target.
    RandomAccessFile(target, "rw").use { out ->
        out.setLength(total)
        partFiles.forEachIndexed { index, file ->
            if (!file.exists() || file.length() != parts[index].size) {
                throw IOException("分片不完整")
            }
            FileInputStream(file).use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    out.write(buffer, 0, read)
                }
            }
        }
    }
    if (target.length() != total) {
        throw IOException("安装包不完整（${target.length()} / $total）")
    }
    // Removing the parts and stamp makes the next call start fresh.
    partFiles.forEach { if (it.exists()) it.delete() }
    stampFile.delete()
    onProgress(100, 0L)
    return target
}
