package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Repository(private val api: ApiClient) {
    suspend fun uploadImage(filename: String, base64: String): String {
        val r = api.request("POST", "/api/my-apps/upload", buildJsonObject { put("filename", filename); put("data", base64) }, true)
        return api.json.decodeFromJsonElement<UploadResponse>(r).url
    }

    fun imageUrl(path: String) = api.imageUrl(path)

    // ---------- 模型 ----------
    suspend fun testModel(id: Long): JsonObject {
        val r = api.request("POST", "/api/models/$id/test", JsonObject(emptyMap()), true)
        return api.json.decodeFromJsonElement<JsonObject>(r)
    }

    // ---------- AI 起草应用 ----------
    suspend fun aiDraft(brief: String, modelId: Long?): JsonObject {
        // When modelId is null, the key is left out rather than sent as JSON null.
        val r = api.request("POST", "/api/my-apps/ai-draft", buildJsonObject { put("brief", brief); modelId?.let { put("modelId", it) } }, true)
        return api.json.decodeFromJsonElement<JsonObject>(r)
    }

    // ---------- 聊天 ----------
    suspend fun conversations(q: String = "", archived: Boolean = false): List<Conversation> {
        val parts = buildList {
            // A whitespace-only q is treated as no search and is not sent.
            if (q.isNotBlank()) add("q=" + enc(q))
            if (archived) add("archived=1")
        }
        val qs = parts.joinToString("&")
        // The query string is attached only when a parameter exists; with a blank q and archived
        // false the path is just "/api/conversations". With both set it is "?q=…&archived=1", q
        // first.
        val r = api.request("GET", "/api/conversations" + if (qs.isBlank()) "" else "?$qs", null, true)
        return api.json.decodeFromJsonElement<ConversationsResponse>(r).conversations
    }
    suspend fun createConversation(title: String = "新的剧情", mode: String = "story", persona: String = "", systemPrompt: String = "", modelId: Long? = null): Conversation {
        val r = api.request("POST", "/api/conversations", buildJsonObject {
            put("title", title); put("mode", mode); put("persona", persona); put("systemPrompt", systemPrompt); modelId?.let { put("modelId", it) }
        }, true)
        return api.json.decodeFromJsonElement<ConversationResponse>(r).conversation ?: throw ApiException("创建会话失败")
    }
    suspend fun conversation(id: Long): ConversationDetail =
        api.json.decodeFromJsonElement<ConversationDetail>(api.request("GET", "/api/conversations/$id", null, true))
    suspend fun updateConversation(id: Long, fields: Map<String, Any?>): Conversation? {
        val body = buildJsonObject {
            // Null values are skipped; unsupported types are sent as strings
            for ((k, v) in fields) when (v) {
                // A null can't clear a field through this method, because the key is simply left
                // out of the body.
                null -> {}
                is Boolean -> put(k, v); is Int -> put(k, v); is Long -> put(k, v); else -> put(k, v.toString())
            }
        }
        // Returns null if the response has no conversation, unlike createConversation, which
        // throws.
        return api.json.decodeFromJsonElement<ConversationResponse>(api.request("PATCH", "/api/conversations/$id", body, true)).conversation
    }
    /**
     * The result is decoded only so a response that doesn't match OkResponse fails here. The value
     * itself is discarded.
     */
    suspend fun deleteConversation(id: Long) { api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/conversations/$id", null, true)) }
    suspend fun clearMessages(id: Long) { api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/conversations/$id/messages", null, true)) }
    fun exportUrl(id: Long) = api.absoluteUrl("/api/conversations/$id/export")
}
