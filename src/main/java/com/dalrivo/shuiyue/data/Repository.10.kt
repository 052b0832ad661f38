package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Repository(private val api: ApiClient) {

    /**
     * Reified so each call site's target type reaches decodeFromJsonElement; a response of the
     * wrong shape throws rather than yielding a partial value.
     */
    private inline fun <reified T> decode(el: kotlinx.serialization.json.JsonElement): T =
        api.json.decodeFromJsonElement<T>(el)

    /**
     * Sends an empty JSON object "{}" as the body rather than null.
     */
    suspend fun readChatMentions(id: Int): OkResponse =
        decode(api.request("POST", "/api/chat-rooms/$id/mentions/read", kotlinx.serialization.json.JsonObject(emptyMap()), true))

    suspend fun chatRoomMentions(id: Int): List<ChatRoomMention> =
        decode<ChatRoomMentionList>(api.request("GET", "/api/chat-rooms/$id/mentions", null, true)).mentions

    suspend fun transcribe(url: String): String =
        decode<TranscribeResponse>(api.request("POST", "/api/chat-rooms/transcribe",
            buildJsonObject { put("url", url) }, true)).text

    // -- Agent --------------------------------------------------------------------
    suspend fun agents(): List<Agent> =
        decode<AgentsResponse>(api.request("GET", "/api/agents", null, true)).agents

    suspend fun createAgent(name: String, avatarUrl: String, persona: String,
                            userCall: String, gender: String, greeting: String): Agent =
        decode<AgentResponse>(api.request("POST", "/api/agents", buildJsonObject {
            put("name", name); put("avatarUrl", avatarUrl); put("persona", persona)
            put("userCall", userCall); put("gender", gender); put("greeting", greeting)
        }, true)).agent

    /**
     * Only the keys in fields are sent, all as string values; an empty map sends "{}".
     */
    suspend fun updateAgent(id: Long, fields: Map<String, String>): Agent =
        decode<AgentResponse>(api.request("PATCH", "/api/agents/$id",
            buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }, true)).agent

    suspend fun deleteAgent(id: Long) {
        // The result is discarded, but decoding still runs, so a body that isn't an OkResponse
        // throws instead of passing silently.
        decode<OkResponse>(api.request("DELETE", "/api/agents/$id", null, true))
    }

    // -- Agent 单聊 -----------------------------------------------------------------
    suspend fun agentMessages(id: Long, limit: Int = 60): AgentMessagesResponse =
        decode(api.request("GET", "/api/agents/$id/messages?limit=$limit", null, true))

    suspend fun sendAgentMessage(id: Long, content: String): AgentSendResponse =
        decode(api.request("POST", "/api/agents/$id/messages",
            buildJsonObject { put("content", content) }, true))

    /**
     * Like readChatMentions, the body is "{}" rather than null.
     */
    suspend fun markAgentRead(id: Long): OkResponse =
        decode(api.request("POST", "/api/agents/$id/read", kotlinx.serialization.json.JsonObject(emptyMap()), true))
}
