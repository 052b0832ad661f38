// Stand-in for the app's backend, written for development and tests (not the real server).
// Site info, node list and line tests, models, location report, and the /uploads/ files.
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val MODELS = listOf(
    obj("id" to 1L, "name" to "水月·标准", "modelId" to "dev-standard", "description" to "开发服的模拟模型",
        "supportsStream" to true, "isDefault" to true, "priceInput" to 1.0, "priceOutput" to 2.0, "priceCache" to 0.5,
        "currencyName" to "灵汐", "multimodal" to false, "group" to "通用", "successRate" to -1.0),
    obj("id" to 2L, "name" to "水月·多模态", "modelId" to "dev-vision", "description" to "开发服的模拟模型（可看图）",
        "supportsStream" to true, "isDefault" to false, "priceInput" to 2.0, "priceOutput" to 4.0, "priceCache" to 1.0,
        "currencyName" to "灵汐", "multimodal" to true, "group" to "通用", "successRate" to -1.0),
)

fun siteRoutes(r: Router) {
    r.get("/api/site") { q ->
        JsonObject(obj("siteName" to "水月（开发服）", "slogan" to "本地替身后端", "allowRegister" to true, "announcement" to "",
            "currencyName" to "灵汐", "modes" to listOf(
                obj("id" to "story", "name" to "剧情推进", "desc" to ""),
                obj("id" to "roleplay", "name" to "角色扮演", "desc" to ""),
                obj("id" to "group", "name" to "群聊", "desc" to ""),
                obj("id" to "chat", "name" to "日常对话", "desc" to ""),
            )) + siteSettings(q.store))   // the admin's site settings (AdminSystemRoutes.kt)
    }

    // One node pointing back at this server by host name (the app drops bare-IP nodes on restart).
    r.get("/api/nodes") { q ->
        obj("nodes" to listOf(obj("id" to "dev-backend", "name" to "本地开发服", "url" to q.backend.baseUrl, "builtin" to false)) + adminNodes(q.store))
    }

    // Line tests: the probe only has to answer; speedtest sends at least the bytes asked for (capped at 8 MiB).
    r.get("/api/probe") { obj("ok" to true, "ts" to System.currentTimeMillis()) }
    r.get("/api/speedtest") { q ->
        Reply(200, "application/octet-stream", ByteArray((q.query("bytes").toIntOrNull() ?: 0).coerceIn(0, 8 shl 20)))
    }

    r.get("/api/models") { q ->
        q.user()
        appModelList(q.store)   // the admin's chat models (AdminModelRoutes.kt)
    }

    r.post("/api/models/{id}/test") { q ->
        q.user()
        val m = chatModels(q.store).firstOrNull { it["id"]!!.jsonPrimitive.content == q.param("id") } ?: throw ApiError(404, "not_found", "模型不存在")
        obj("ok" to true, "message" to "${m["name"]!!.jsonPrimitive.content} 连接正常（模拟）")
    }

    r.post("/api/location") { q ->
        val u = q.user()
        u.lat = q.dbl("lat") ?: throw ApiError(400, "bad_request", "缺少坐标")
        u.lng = q.dbl("lng") ?: throw ApiError(400, "bad_request", "缺少坐标")
        obj("ok" to true)
    }

    // ImageHost asks for /uploads/<f>, /uploads/w/<N>/<f> and /uploads/a/<N>/<f>: all serve the same bytes.
    val file: Handler = { q ->
        val name = q.param("file")
        val bytes = q.store.upload(name) ?: throw ApiError(404, "not_found", "文件不存在")
        Reply(200, Store.CONTENT_TYPES[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream", bytes)
    }
    r.get("/uploads/{file}", file)
    r.get("/uploads/w/{n}/{file}", file)
    r.get("/uploads/a/{n}/{file}", file)
}
