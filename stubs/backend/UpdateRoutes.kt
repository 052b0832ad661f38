// Stand-in for the app's backend, written for development and tests (not the real server).
// App releases: the version check and the package, whole or in parts, served with Range support (206 + Content-Range).
// A release is published by test code (store.releases.publish) or by the person running the stand-in with
// -Drelease=CODE:FILE (the package FILE as version CODE), or in the admin console (AdminReleaseRoutes.kt).
package backend

import java.io.File

/** A published package. [partSize] > 0 splits it into `parts[]`; [ranges] false answers every Range with a 200. */
class ReleaseRec(val versionCode: Int, val versionName: String, val changelog: String, val bytes: ByteArray,
                 val partSize: Int = 0, val forceUpdate: Boolean = false, val minSupported: Int = 0, val ranges: Boolean = true, val url: String = "") {
    val parts: List<ByteArray> get() =
        if (partSize <= 0) emptyList() else (bytes.indices step partSize).map { bytes.copyOfRange(it, minOf(it + partSize, bytes.size)) }

    /** The app's `ReleaseInfo`. */
    fun toJson() = obj("versionName" to versionName, "versionCode" to versionCode, "changelog" to changelog,
        "downloadUrl" to url.ifEmpty { "/api/releases/$versionCode/package" }, "fileSize" to bytes.size.toLong(),
        "fileSizeText" to "%.1f MB".format(bytes.size / 1048576.0), "forceUpdate" to forceUpdate, "minSupported" to minSupported,
        "parts" to parts.mapIndexed { i, p -> obj("url" to "/api/releases/$versionCode/parts/$i", "size" to p.size.toLong()) })
}

class Releases {
    private val list = mutableListOf<ReleaseRec>()

    init {
        System.getProperty("release")?.takeIf { it.isNotBlank() }?.let {
            val code = it.substringBefore(':').toInt()
            publish(ReleaseRec(code, code.toString(), "", File(it.substringAfter(':')).readBytes()))
        }
    }

    fun publish(r: ReleaseRec) { list.removeAll { it.versionCode == r.versionCode }; list += r }
    fun withdraw(code: Int) { list.removeAll { it.versionCode == code } }
    fun latest(): ReleaseRec? = list.maxByOrNull { it.versionCode }
    fun byCode(code: String): ReleaseRec = list.firstOrNull { it.versionCode.toString() == code } ?: throw ApiError(404, "not_found", "版本不存在")
}

fun updateRoutes(r: Router) {
    // The latest release, an update when it is newer than `current`; forced when it says so or `current` is below its minimum.
    r.get("/api/version") { q ->
        val current = q.query("current").toIntOrNull() ?: 0
        val rel = q.store.releases.latest()
        val newer = rel != null && rel.versionCode > current
        obj("hasUpdate" to newer, "currentCode" to current, "forceUpdate" to (newer && (rel!!.forceUpdate || current < rel.minSupported)),
            "minSupported" to (rel?.minSupported ?: 0), "latest" to rel?.toJson())
    }

    r.get("/api/releases/{code}/package") { q -> q.store.releases.byCode(q.param("code")).let { serve(q, it.bytes, it.ranges) } }
    r.get("/api/releases/{code}/parts/{i}") { q ->
        val rel = q.store.releases.byCode(q.param("code"))
        serve(q, rel.parts.getOrNull(q.param("i").toIntOrNull() ?: -1) ?: throw ApiError(404, "not_found", "分片不存在"), rel.ranges)
    }
}

/** [bytes] whole (200), or the asked `Range: bytes=a-b` / `bytes=a-` (206 with Content-Range; 416 past the end). */
private fun serve(q: Req, bytes: ByteArray, ranges: Boolean): Reply {
    val type = "application/vnd.android.package-archive"
    val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(q.exchange.requestHeaders.getFirst("Range").orEmpty().trim())
    if (!ranges || m == null) return Reply(200, type, bytes)
    val start = m.groupValues[1].toLong()
    val end = (m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
    q.exchange.responseHeaders.set("Accept-Ranges", "bytes")
    if (start > end) {
        q.exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
        return Reply(416, type, ByteArray(0))
    }
    q.exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
    return Reply(206, type, bytes.copyOfRange(start.toInt(), end.toInt() + 1))
}
