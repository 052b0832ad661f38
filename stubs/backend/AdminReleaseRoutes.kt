// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's releases (/api/admin/releases…): list, add, edit, publish, channel, package upload. Admins only,
// as in AdminSystemRoutes.kt. A release published on the stable channel for android is what /api/version answers
// with (store.releases, UpdateRoutes.kt); an uploaded package is served from there with Range, a link as it is.
package backend

import java.util.Base64
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The console's releases of one [Store], and the packages uploaded for them (by their download path). */
class ReleaseAdmin {
    val rows = LinkedHashMap<Long, JsonObject>()
    val files = HashMap<String, ByteArray>()
    var nextId = 1L
}

private val releaseAdmins = WeakHashMap<Store, ReleaseAdmin>()

fun releaseAdmin(store: Store): ReleaseAdmin = synchronized(releaseAdmins) { releaseAdmins.getOrPut(store) { ReleaseAdmin() } }

private val releaseKeys = listOf("platform", "channel", "versionName", "versionCode", "changelog", "downloadUrl", "lanzouUrl",
    "lanzouPwd", "minSupported", "forceUpdate", "published")

private fun JsonObject.int(key: String) = text(key).toDoubleOrNull()?.toInt() ?: 0
private fun JsonObject.on(key: String) = text(key) == "true" || text(key) == "1"

/** Keeps [row] (its package size filled in) and puts it in, or takes it out of, what the update check answers. */
private fun ReleaseAdmin.save(store: Store, id: Long, row: JsonObject, oldCode: Int? = null): JsonObject {
    val file = files[row.text("downloadUrl")]
    val saved = JsonObject(row + ("fileSize" to JsonPrimitive(file?.size ?: 0)))
    rows[id] = saved
    oldCode?.let { store.releases.withdraw(it) }
    val code = saved.int("versionCode")
    if (saved.on("published") && saved.text("channel") == "stable" && saved.text("platform") == "android")
        store.releases.publish(ReleaseRec(code, saved.text("versionName"), saved.text("changelog"), file ?: ByteArray(0),
            forceUpdate = saved.on("forceUpdate"), minSupported = saved.int("minSupported"), url = if (file != null) "" else saved.text("downloadUrl")))
    else store.releases.withdraw(code)
    return saved
}

fun adminReleaseRoutes(r: Router) {
    r.get("/api/admin/releases") { q ->
        q.adminOnly()
        val list = synchronized(q.store) { releaseAdmin(q.store).rows.values.sortedByDescending { it.int("versionCode") } }
        obj("releases" to list, "data" to list)
    }
    r.post("/api/admin/releases") { q ->
        q.adminOnly()
        if (q.str("versionName").isEmpty() || (q.dbl("versionCode") ?: 0.0) <= 0) throw ApiError(400, "bad_request", "请填写版本名和版本码")
        synchronized(q.store) {
            val a = releaseAdmin(q.store); val id = a.nextId++
            val row = mapOf<String, JsonElement>("id" to JsonPrimitive(id), "platform" to JsonPrimitive("android"), "channel" to JsonPrimitive("stable"),
                "published" to JsonPrimitive(false), "createdAt" to JsonPrimitive(System.currentTimeMillis())) + q.body.filterKeys { it in releaseKeys }
            obj("release" to a.save(q.store, id, JsonObject(row)))
        }
    }
    r.patch("/api/admin/releases/{id}") { q ->
        q.adminOnly()
        synchronized(q.store) {
            val a = releaseAdmin(q.store); val id = q.param("id").toLongOrNull() ?: 0L
            val old = a.rows[id] ?: throw ApiError(404, "not_found", "版本不存在")
            obj("release" to a.save(q.store, id, JsonObject(old + q.body.filterKeys { it in releaseKeys }), old.int("versionCode")))
        }
    }
    // The package as base64 JSON ({filename, data}); its path is what the form's download address takes.
    r.post("/api/admin/releases/upload") { q ->
        q.adminOnly()
        val bytes = runCatching { Base64.getDecoder().decode(q.str("data")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(400, "bad_request", "安装包为空")
        val url = "/api/releases/files/" + q.str("filename").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "package.apk" }
        synchronized(q.store) { releaseAdmin(q.store).files[url] = bytes }
        obj("url" to url, "size" to bytes.size)
    }
    r.get("/api/releases/files/{name}") { q ->
        val bytes = synchronized(q.store) { releaseAdmin(q.store).files["/api/releases/files/" + q.param("name")] }
            ?: throw ApiError(404, "not_found", "文件不存在")
        Reply(200, "application/vnd.android.package-archive", bytes)
    }
}
