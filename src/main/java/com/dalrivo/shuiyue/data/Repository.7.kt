package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Suspend calls to the server API for characters, conversation saves, the shop, the wallet and the level.
class Repository(private val api: ApiClient) {

    // Creates the character when no id is given, otherwise updates the existing one.
    suspend fun saveCharacter(id: Long?, name: String, gender: String, persona: String, greeting: String, tags: String): CharacterCard {
        val body = buildJsonObject {
            // Every field is sent on update too, so a PATCH overwrites all five, not only the
            // changed ones.
            put("name", name); put("gender", gender); put("persona", persona); put("greeting", greeting); put("tags", tags)
        }
        val obj = if (id == null) api.request("POST", "/api/characters", body, true) else api.request("PATCH", "/api/characters/$id", body, true)
        return api.json.decodeFromJsonElement(CharacterResponse.serializer(), obj).character
    }

    suspend fun deleteCharacter(id: Long) {
        val obj = api.request("DELETE", "/api/characters/$id", null, true)
        // Decoded only so that a reply not matching OkResponse throws here; the decoded value
        // itself is never used.
        api.json.decodeFromJsonElement(OkResponse.serializer(), obj)
    }

    suspend fun addCharactersToConversation(conversationId: Long, ids: List<Long>): String {
        // Ids go out in list order, duplicates included; an empty list sends an empty array.
        val body = buildJsonObject { put("ids", buildJsonArray { ids.forEach { add(it) } }) }
        val obj = api.request("POST", "/api/conversations/$conversationId/characters", body, true)
        return api.json.decodeFromJsonElement(PersonaResponse.serializer(), obj).persona
    }

    suspend fun saves(conversationId: Long): List<SaveSlot> {
        val obj = api.request("GET", "/api/conversations/$conversationId/saves", null, true)
        return api.json.decodeFromJsonElement(SavesResponse.serializer(), obj).saves
    }

    suspend fun createSave(conversationId: Long, name: String, note: String = "", messageId: Long = 0): SaveSlot {
        // Every field is always sent, so a missing message id reaches the server as 0 rather than
        // as an absent key.
        val body = buildJsonObject { put("name", name); put("note", note); put("messageId", messageId) }
        val obj = api.request("POST", "/api/conversations/$conversationId/saves", body, true)
        return api.json.decodeFromJsonElement(SaveResponse.serializer(), obj).save
    }

    suspend fun deleteSave(id: Long) {
        val obj = api.request("DELETE", "/api/saves/$id", null, true)
        // Decoded only so that a reply not matching OkResponse throws; the value is discarded.
        api.json.decodeFromJsonElement(OkResponse.serializer(), obj)
    }

    suspend fun restoreSave(id: Long): ConversationDetail {
        // Sends an empty JSON object rather than no body.
        val obj = api.request("POST", "/api/saves/$id/restore", buildJsonObject { }, true)
        return api.json.decodeFromJsonElement(ConversationDetail.serializer(), obj)
    }

    suspend fun shopMeta(): ShopMeta {
        val obj = api.request("GET", "/api/shop/meta", null, false)
        return api.json.decodeFromJsonElement(ShopMeta.serializer(), obj)
    }

    suspend fun wallet(): WalletResponse {
        val obj = api.request("GET", "/api/wallet", null, true)
        return api.json.decodeFromJsonElement(WalletResponse.serializer(), obj)
    }

    suspend fun level(): LevelInfo {
        val obj = api.request("GET", "/api/level", null, true)
        return api.json.decodeFromJsonElement(LevelInfo.serializer(), obj)
    }

}
