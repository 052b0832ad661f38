// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's models page (/api/admin/*): chat, image and voice (speech-to-text) models, their health check
// and test call, and the translate and moderation model chains. The chat models are the list /api/models answers.
// The stand-in has no upstream: a model "answers" when it names a model id and its address is blank or http(s).
// Admins only (AdminRoutes.kt's guard).
package backend

import java.util.WeakHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The models of one [Store]: rows by kind ("models", "image-models", "voice-models"), and the chains' ids. */
class ModelState {
    val rows = mapOf("models" to LinkedHashMap<Long, JsonObject>(), "image-models" to LinkedHashMap(), "voice-models" to LinkedHashMap())
    val chains = mapOf("translate" to mutableListOf<Long>(), "moderation" to mutableListOf())
    var nextId = 1L

    init {
        // The chat models start as the app's built-in list.
        MODELS.forEach { m ->
            val id = (m["id"] as JsonPrimitive).content.toLong()
            rows.getValue("models")[id] = JsonObject(m + obj("baseUrl" to "", "provider" to "openai", "enabled" to true, "healthState" to "",
                "healthMsg" to "", "lastCheckAt" to 0L, "contextWindow" to "", "maxOutput" to ""))
            nextId = maxOf(nextId, id + 1)
        }
    }
}

private val modelStates = WeakHashMap<Store, ModelState>()

fun modelState(store: Store): ModelState = synchronized(modelStates) { modelStates.getOrPut(store) { ModelState() } }


/** GET /api/models: the enabled chat models (no key) and the default one's id. */
fun appModelList(store: Store): JsonObject = synchronized(store) {
    val ms = modelState(store).rows.getValue("models").values.filter { it.text("enabled") == "true" }.map { JsonObject(it - "apiKey") }
    obj("models" to ms, "defaultModelId" to ms.firstOrNull { it.text("isDefault") == "true" }?.get("id"))
}

/** The enabled chat models of [store]: the ones conversations and chats may use. */
internal fun chatModels(store: Store): List<JsonObject> = synchronized(store) { modelState(store).rows.getValue("models").values.filter { it.text("enabled") == "true" } }

/** A row as the console reads it: the key only masked. */
private fun shown(m: JsonObject): JsonObject {
    val key = m.text("apiKey")
    return JsonObject(m - "apiKey" + obj("hasKey" to key.isNotEmpty(), "apiKeyMasked" to if (key.isEmpty()) "" else key.take(3) + "****" + key.takeLast(2)))
}

/** Whether the stand-in can "reach" [m] (see the head of this file), else why not. */
private fun reach(m: JsonObject): String = when {
    m.text("modelId").isEmpty() -> "未填写模型 ID"
    m.text("baseUrl").isNotEmpty() && !Regex("^https?://[^/\\s]+").containsMatchIn(m.text("baseUrl")) -> "接口地址无效"
    else -> ""
}

private fun Req.rows(kind: String): LinkedHashMap<Long, JsonObject> = modelState(store).rows.getValue(kind)
private fun Req.row(kind: String): JsonObject = param("id").toLongOrNull()?.let { rows(kind)[it] } ?: throw ApiError(404, "not_found", "模型不存在")

private val modelKeys = listOf("name", "description", "modelId", "baseUrl", "provider", "group", "enabled", "isDefault", "multimodal",
    "priceInput", "priceOutput", "contextWindow", "maxOutput")

/** The body's fields for a row; a blank apiKey keeps the stored one. */
private fun Req.fields(): Map<String, JsonElement> = body.filterKeys { it in modelKeys } + (if (str("apiKey").isNotEmpty()) mapOf("apiKey" to JsonPrimitive(str("apiKey"))) else emptyMap())

/** Keeps one default chat model: [id] when it was just made default. */
private fun Req.oneDefault(id: Long) {
    val all = rows("models")
    if (all[id]?.text("isDefault") == "true") all.replaceAll { k, v -> if (k != id && v.text("isDefault") == "true") JsonObject(v + obj("isDefault" to false)) else v }
}

private fun chainEntry(m: JsonObject) = obj("id" to m["id"], "label" to m.text("name"), "modelId" to m.text("modelId"), "provider" to m.text("provider"))

fun adminModelRoutes(r: Router) {
    for (kind in listOf("models", "image-models", "voice-models")) {
        r.get("/api/admin/$kind") { q ->
            q.adminUser()
            synchronized(q.store) { obj("models" to q.rows(kind).values.map(::shown)) }
        }
        r.post("/api/admin/$kind") { q ->
            q.adminUser()
            if (q.str("name").isEmpty() || q.str("modelId").isEmpty()) throw ApiError(400, "bad_request", "名称和模型 ID 必填")
            synchronized(q.store) {
                val s = modelState(q.store); val id = s.nextId++
                q.rows(kind)[id] = JsonObject(obj("id" to id, "enabled" to true, "isDefault" to false, "multimodal" to false, "healthState" to "",
                    "healthMsg" to "", "lastCheckAt" to 0L, "provider" to "openai", "supportsStream" to true, "priceCache" to 0.0, "successRate" to -1.0) + q.fields())
                if (kind == "models") q.oneDefault(id)
                obj("model" to shown(q.rows(kind).getValue(id)))
            }
        }
        r.patch("/api/admin/$kind/{id}") { q ->
            q.adminUser()
            synchronized(q.store) {
                val m = q.row(kind); val id = m.text("id").toLong()
                q.rows(kind)[id] = JsonObject(m + q.fields())
                if (kind == "models") q.oneDefault(id)
                obj("model" to shown(q.rows(kind).getValue(id)))
            }
        }
        r.delete("/api/admin/$kind/{id}") { q ->
            q.adminUser()
            synchronized(q.store) {
                val id = q.row(kind).text("id").toLong()
                q.rows(kind).remove(id)
                if (kind == "models") modelState(q.store).chains.values.forEach { it.remove(id) }
            }
            obj("ok" to true)
        }
    }

    r.post("/api/admin/models/{id}/health") { q ->
        q.adminUser()
        synchronized(q.store) {
            val m = q.row("models"); val why = reach(m)
            q.rows("models")[m.text("id").toLong()] = JsonObject(m + obj("healthState" to if (why.isEmpty()) "up" else "down",
                "healthMsg" to why, "lastCheckAt" to System.currentTimeMillis()))
            obj("ok" to why.isEmpty(), "message" to why)
        }
    }
    r.post("/api/admin/models/test") { q ->
        q.adminUser()
        val start = System.currentTimeMillis()
        val m = synchronized(q.store) { q.rows("models")[q.dbl("id")?.toLong()] } ?: throw ApiError(404, "not_found", "模型不存在")
        // The form's address and model id, when sent, are what is tried.
        val tried = JsonObject(m + q.body.filterKeys { it == "baseUrl" || it == "modelId" })
        val why = reach(tried)
        obj("ok" to why.isEmpty(), "elapsedMs" to System.currentTimeMillis() - start, "message" to why,
            "reply" to if (why.isEmpty()) "你好，我是${m.text("name")}（${tried.text("modelId")}）" else "")
    }

    r.get("/api/admin/model-chains") { q ->
        q.adminUser()
        synchronized(q.store) {
            val s = modelState(q.store); val all = s.rows.getValue("models")
            JsonObject(s.chains.mapValues { (_, ids) ->
                obj("chain" to ids.mapNotNull { all[it] }.map(::chainEntry), "all" to all.values.map(::chainEntry))
            })
        }
    }
    r.put("/api/admin/model-chains/{scope}") { q ->
        q.adminUser()
        synchronized(q.store) {
            val s = modelState(q.store)
            val chain = s.chains[q.param("scope")] ?: throw ApiError(404, "not_found", "没有这个调用链")
            val ids = (q.body["ids"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonPrimitive).content.toDouble().toLong() }
            if (ids.any { it !in s.rows.getValue("models") }) throw ApiError(400, "bad_request", "模型不存在")
            chain.clear(); chain += ids.distinct()
        }
        obj("ok" to true)
    }
}
