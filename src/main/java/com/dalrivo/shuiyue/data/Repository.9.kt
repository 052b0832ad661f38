package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Repository(private val api: ApiClient) {
    suspend fun checkinRecords(limit: Int): CheckinRecordsResponse {
        val response = api.request("GET", "/api/checkin/records?limit=$limit", null, true)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * platform is placed into the query string as is, so it must contain no characters that need
     * URL encoding.
     */
    suspend fun version(platform: String = "android", current: Int): VersionResponse {
        val response = api.request("GET", "/api/version?platform=$platform&current=$current", null, false)
        return api.json.decodeFromJsonElement(response)
    }

    suspend fun chatRooms(): List<ChatRoom> {
        val response = api.request("GET", "/api/chat-rooms", null, true)
        return api.json.decodeFromJsonElement<ChatRoomsResponse>(response).rooms
    }

    suspend fun chatRoomMessages(id: Int, after: Long = 0): ChatRoomMessagesResponse {
        val response = api.request("GET", "/api/chat-rooms/$id/messages?after=$after", null, true)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * Event types other than "room_message" are ignored, so new server event kinds are silently
     * dropped until handled here.
     */
    suspend fun streamChatRoom(id: Int, onMessage: (ChatRoomMessage) -> Unit) {
        // The "room" key passed here must match the one in stopChatRoomStream, or that call will
        // not stop this stream.
        api.streamEvents("/api/chat-rooms/$id/stream", "room", "/ws?kind=room&room=$id") { event ->
            when (event.str("type")) {
                "room_message" -> event.obj("message").toChatRoomMessage()?.let(onMessage)
            }
        }
    }

    /**
     * This stops whatever stream is registered under "room", whichever room id it was opened for.
     */
    fun stopChatRoomStream() {
        api.stopEvents("room")
    }

    private fun JsonObject.toChatRoomMessage(): ChatRoomMessage? {
        // A payload without "id" yields null, so onMessage is never called for it.
        if (!has("id")) return null
        return ChatRoomMessage(
            id = num("id"),
            roomId = num("roomId").toInt(),
            userId = num("userId").toInt(),
            username = str("username"),
            nickname = str("nickname"),
            uid = str("uid"),
            avatarColor = str("avatarColor", "#6d8cff"),
            avatarUrl = str("avatarUrl"),
            content = str("content"),
            createdAt = num("createdAt")
        )
    }

    suspend fun sendChatRoomMessage(id: Int, content: String): ChatRoomMessage {
        val body = buildJsonObject {
            put("content", content)
        }
        val response = api.request("POST", "/api/chat-rooms/$id/messages", body, true)
        return api.json.decodeFromJsonElement<ChatRoomSendResponse>(response).message
    }

    suspend fun uploadChatFile(filename: String, base64: String): String {
        val body = buildJsonObject {
            put("filename", filename)
            put("data", base64)
        }
        val response = api.request("POST", "/api/chat-rooms/upload", body, true)
        return api.json.decodeFromJsonElement<UploadResponse>(response).url
    }

    suspend fun sendChatRedPacket(id: Int, total: Int, count: Int): ChatRoomMessage {
        val body = buildJsonObject {
            put("total", total)
            put("count", count)
        }
        val response = api.request("POST", "/api/chat-rooms/$id/redpacket", body, true)
        return api.json.decodeFromJsonElement<ChatRoomSendResponse>(response).message
    }

    suspend fun claimRedPacket(id: Int): ChatRedPacketClaim {
        // Posts an empty JSON object "{}" as the body rather than no body.
        val response = api.request("POST", "/api/chat-redpackets/$id/claim", JsonObject(emptyMap()), true)
        return api.json.decodeFromJsonElement(response)
    }

    suspend fun chatMentions(): List<ChatMention> {
        val response = api.request("GET", "/api/chat-room-mentions", null, true)
        return api.json.decodeFromJsonElement<ChatMentionList>(response).mentions
    }
}
