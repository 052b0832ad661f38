package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Repository(private val api: ApiClient) {

    // 导出单个对话为 Markdown 文本
    suspend fun exportMarkdown(id: Long): String = api.getBytes("/api/conversations/$id/export").toString(Charsets.UTF_8)

    suspend fun chat(
        conversationId: Long?,
        content: String,
        modelId: Long? = null,
        mode: String? = null,
        onEvent: (JsonObject) -> Unit,
    ) {
        val body = buildJsonObject {
            put("content", content)
            if (modelId != null) put("modelId", modelId)
            if (mode != null) put("mode", mode)
            if (conversationId != null) put("conversationId", conversationId)
        }
        // With an id the request goes to that conversation's chat path and also carries the id in
        // the body; without one it goes to the generic chat path.
        val path = if (conversationId != null) "/api/conversations/$conversationId/chat" else "/api/chat"
        api.streamChat(path, body, onEvent)
    }

    suspend fun regenerate(
        conversationId: Long,
        modelId: Long? = null,
        mode: String? = null,
        onEvent: (JsonObject) -> Unit,
    ) {
        // With neither value set the body is an empty object, not a missing one.
        val body = buildJsonObject {
            if (modelId != null) put("modelId", modelId)
            if (mode != null) put("mode", mode)
        }
        api.streamChat("/api/conversations/$conversationId/regenerate", body, onEvent)
    }

    fun stopStream() = api.stopStream()

    // 回溯：把某条消息（含之后）截断，返回保留的消息列表
    suspend fun rewind(conversationId: Long, messageId: Long, inclusive: Boolean = true): List<Message> {
        val body = buildJsonObject {
            put("messageId", messageId)
            put("inclusive", inclusive)
        }
        // inclusive defaults to true, so the given message is dropped too; false keeps it and
        // drops only what follows.
        val j = api.request("POST", "/api/conversations/$conversationId/rewind", body, auth = true)
        return api.json.decodeFromJsonElement<RewindResponse>(j).messages
    }

    // 生成/更新记忆摘要
    suspend fun summarize(conversationId: Long, modelId: Long? = null): String {
        val body = buildJsonObject { if (modelId != null) put("modelId", modelId) }
        val j = api.request("POST", "/api/conversations/$conversationId/summarize", body, auth = true)
        return api.json.decodeFromJsonElement<SummarizeResponse>(j).memory
    }

    // 编辑消息内容
    suspend fun updateMessage(id: Long, content: String? = null, segments: List<Segment>? = null, options: List<String>? = null): Message {
        // Null arguments are left out of the body, so only the fields passed are sent; an empty
        // list is still sent as an empty array.
        val body = buildJsonObject {
            if (content != null) put("content", content)
            if (options != null) putJsonArray("options") { options.forEach { add(it) } }
            if (segments != null) {
                putJsonArray("segments") {
                    segments.forEach { s ->
                        add(buildJsonObject {
                            put("kind", s.kind); put("speaker", s.speaker); put("text", s.text); put("gender", s.gender)
                        })
                    }
                }
            }
        }
        val j = api.request("PATCH", "/api/messages/$id", body, auth = true)
        return api.json.decodeFromJsonElement<MessageResponse>(j).message
    }

    suspend fun deleteMessage(id: Long) {
        val j = api.request("DELETE", "/api/messages/$id", null, auth = true)
        // The decoded value is discarded; decoding only makes an unexpected reply throw instead of
        // passing silently.
        api.json.decodeFromJsonElement<OkResponse>(j)
    }

    // 分支：从某条消息处复制出新对话
    suspend fun branchConversation(conversationId: Long, messageId: Long): Conversation {
        val body = buildJsonObject { put("messageId", messageId) }
        val j = api.request("POST", "/api/conversations/$conversationId/branch", body, auth = true)
        return api.json.decodeFromJsonElement<ConversationResponse>(j).conversation
    }

    // AI 修复：重写这条消息
    suspend fun repairMessage(id: Long, modelId: Long? = null): Message {
        // A null modelId sends an empty object.
        val body = buildJsonObject { if (modelId != null) put("modelId", modelId) }
        val j = api.request("POST", "/api/messages/$id/repair", body, auth = true)
        return api.json.decodeFromJsonElement<MessageResponse>(j).message
    }

    // 角色库
    suspend fun characters(): List<CharacterCard> {
        val j = api.request("GET", "/api/characters", null, auth = true)
        return api.json.decodeFromJsonElement<CharactersResponse>(j).characters
    }

}
