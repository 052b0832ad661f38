/*
 * Downloads the update APK into an "apk" folder under the app's files directory, trying up to
 * three strategies in turn. A split-part download is tried first when there are two or more parts
 * totalling over 3 MiB; any failure except cancellation falls through. Otherwise up to four bases
 * are probed concurrently. The file is then fetched in parallel ranges, or from a single base.
 */
package com.dalrivo.shuiyue.data

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun UpdateManager.download(
    onProgress: (Int, Long) -> Unit,
    parts: List<ReleasePart>,
    downloadUrl: String,
): File {
    onProgress(0, 0L)
    val dir = File(context.filesDir, "apk").apply { mkdirs() }
    val outFile = File(dir, "dalrivo-update.apk")
    val bases = baseCandidates()
    if (bases.isEmpty()) throw IOException("没有可用节点")

    val totalPartSize = parts.sumOf { it.size }
    val hasSplitParts = parts.size >= 2
    if (hasSplitParts && totalPartSize > 3 * 1024 * 1024) {
        try {
            return downloadParts(bases, parts, dir, outFile, onProgress)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic fallback catch
            // below.
            throw e
        } catch (e: Exception) {
            // 分段下载失败时改为整包下载
        }
    }

    // 最多并发探测 4 个节点，选出速度最快的
    val probes = coroutineScope {
        bases.take(4).map { base ->
            async { probeBase(base, downloadUrl) }
        }.awaitAll().filterNotNull()
    }
    if (probes.isEmpty()) throw IOException("无法连接下载服务器")
    val best = probes.maxBy { it.speed }
    val total = best.total
    // Only range-capable mirrors reporting the fastest probe's total are kept, fastest first;
    // totals 10, 10, 9 MB keep two.
    val rangeMirrors = probes
        .filter { it.rangeOk && it.total == total }
        .sortedByDescending { it.speed }
        .map { it.base }

    // Range splitting is skipped when no mirror qualifies or the file is 3 MiB or less.
    if (rangeMirrors.isEmpty() || total <= 3 * 1024 * 1024) {
        return downloadSingle(best.base, downloadUrl, dir, outFile, onProgress)
    }
    try {
        return downloadParallel(rangeMirrors, downloadUrl, total, dir, outFile, onProgress)
    } catch (e: UpdateManager.RangeUnsupported) {
        return downloadSingle(best.base, downloadUrl, dir, outFile, onProgress)
    }
}
