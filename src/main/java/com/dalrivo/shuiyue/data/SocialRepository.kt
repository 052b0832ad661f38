/*
 * Wraps the authenticated backend endpoints for user profiles, follow lists, bans, reports, direct
 * messages and match sessions, passing auth = true on every request. Each call sends its request
 * through the ApiClient and decodes the JSON reply into a typed response with the client's Json
 * instance. Two event streams, direct messages and match, are opened with api.streamEvents under a
 * named slot. Their raw JSON events are turned into DmEvent or MatchEvent values for a callback,
 * and the matching stop method closes the stream through the same slot. Signals such as typing,
 * read receipts, cancel and leave discard their failures, while calls that return a response let
 * exceptions reach the caller.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** 把后台 session 对象解析为 [MatchSession]。 */
private fun parseMatchSession(obj: JsonObject): MatchSession {
    // Reads the nested peer object; when it is absent, the built session gets a null peer rather
    // than a MatchPeer with empty fields.
    val peerObj = obj(obj, "peer")
    return MatchSession(
        id = num(obj, "id"),
        status = str(obj, "status"),
        createdAt = num(obj, "createdAt"),
        endedAt = num(obj, "endedAt"),
        lastMessage = str(obj, "lastMessage"),
        lastAt = num(obj, "lastAt"),
        peer = peerObj?.let {
            MatchPeer(
                id = num(it, "id"),
                username = str(it, "username"),
                nickname = str(it, "nickname"),
                avatarUrl = str(it, "avatarUrl"),
                avatarColor = str(it, "avatarColor"),
                uid = str(it, "uid"),
                gender = str(it, "gender"),
                genderLabel = str(it, "genderLabel"),
            )
        },
    )
}

/**
 * 社交与私信仓库：用户主页、关注、屏蔽、举报、私信与心动匹配。
 *   - 私信事件流：/api/dm/stream → type ∈ {dm（含私信消息对象）, dm_typing, dm_read, dm_recall}
 *   - 心动事件流：/api/match/stream
 */
class SocialRepository(private val api: ApiClient) {

    /**
     * Resolves an image path through the ApiClient, so callers holding only the repository can
     * still build image addresses.
     */
    fun imageUrl(path: String) = api.imageUrl(path)

    // ================= 用户主页 =================
    suspend fun profile(id: Long): UserProfileResponse =
        api.json.decodeFromJsonElement(
            UserProfileResponse.serializer(),
            api.request("GET", "/api/users/$id", auth = true),
        )

    /**
     * With the defaults, the request path ends in ?page=1&size=12; followers and following
     * likewise default to page 1 but send no size.
     */
    suspend fun apps(id: Long, page: Int = 1, size: Int = 12): UserAppsResponse =
        api.json.decodeFromJsonElement(
            UserAppsResponse.serializer(),
            api.request("GET", "/api/users/$id/apps?page=$page&size=$size", auth = true),
        )

    // ================= 关注 =================
    suspend fun followers(id: Long, page: Int = 1): UserListResponse =
        api.json.decodeFromJsonElement(
            UserListResponse.serializer(),
            api.request("GET", "/api/users/$id/followers?page=$page", auth = true),
        )

    suspend fun following(id: Long, page: Int = 1): UserListResponse =
        api.json.decodeFromJsonElement(
            UserListResponse.serializer(),
            api.request("GET", "/api/users/$id/following?page=$page", auth = true),
        )

    /**
     * Follow is a POST with an empty JSON object body, and unfollow is a DELETE on the same path
     * with no body; both decode a FollowResponse.
     */
    suspend fun follow(id: Long): FollowResponse =
        api.json.decodeFromJsonElement(
            FollowResponse.serializer(),
            api.request("POST", "/api/users/$id/follow", JsonObject(emptyMap()), auth = true),
        )

    suspend fun unfollow(id: Long): FollowResponse =
        api.json.decodeFromJsonElement(
            FollowResponse.serializer(),
            api.request("DELETE", "/api/users/$id/follow", auth = true),
        )

    suspend fun meStats(): MeStats =
        api.json.decodeFromJsonElement(
            MeStats.serializer(),
            api.request("GET", "/api/me/stats", auth = true),
        )

    // ================= 屏蔽 =================
    suspend fun banList(): BanListResponse =
        api.json.decodeFromJsonElement(
            BanListResponse.serializer(),
            api.request("GET", "/api/ban/list", auth = true),
        )

    /**
     * All four keys are always written to the body, even when reason and messageIds keep their
     * defaults. For example, report(5, "dm", listOf(10, 11)) sends targetUserId 5, scene dm, the
     * reason value and messageIds [10, 11].
     */
    suspend fun report(
        targetUserId: Long,
        scene: String,
        messageIds: List<Long> = emptyList(),
        reason: String = "",
    ): JsonObject =
        api.json.decodeFromJsonElement(
            JsonObject.serializer(),
            api.request(
                "POST", "/api/reports",
                buildJsonObject {
                    put("targetUserId", targetUserId)
                    put("scene", scene)
                    put("reason", reason)
                    // Ids are appended in list order, and an empty list still produces an empty
                    // array.
                    putJsonArray("messageIds") { messageIds.forEach { add(it) } }
                },
                auth = true,
            ),
        )

    // ================= 私信（常规好友私信） =================
    suspend fun threads(): DmThreadsResponse =
        api.json.decodeFromJsonElement(
            DmThreadsResponse.serializer(),
            api.request("GET", "/api/dm/threads", auth = true),
        )

    /**
     * The before parameter is always present in the query, so messages(3) requests
     * /api/dm/3?before=0.
     */
    suspend fun messages(id: Long, before: Long = 0): DmMessagesResponse =
        api.json.decodeFromJsonElement(
            DmMessagesResponse.serializer(),
            api.request("GET", "/api/dm/$id?before=$before", auth = true),
        )

    /**
     * Text and media messages share POST /api/dm/{id} and differ only in their body keys: content
     * here, and type and url in sendMedia.
     */
    suspend fun send(id: Long, content: String): DmSendResponse =
        api.json.decodeFromJsonElement(
            DmSendResponse.serializer(),
            api.request("POST", "/api/dm/$id", buildJsonObject { put("content", content) }, auth = true),
        )

    suspend fun sendMedia(id: Long, type: String, url: String, duration: Int = 0): DmSendResponse =
        api.json.decodeFromJsonElement(
            DmSendResponse.serializer(),
            api.request("POST", "/api/dm/$id", buildJsonObject {
                put("type", type)
                put("url", url)
                // Duration is written only when it is positive, so a duration of 0 leaves the key
                // out while 12 adds "duration": 12.
                if (duration > 0) put("duration", duration)
            }, auth = true),
        )

    suspend fun recall(messageId: Long) {
        // Any failure here, such as a network or decode error, reaches the caller, so it can tell
        // whether the recall took effect.
        api.json.decodeFromJsonElement(
            JsonObject.serializer(),
            api.request("POST", "/api/dm/messages/$messageId/recall", JsonObject(emptyMap()), auth = true),
        )
    }

    suspend fun typing(id: Long) {
        // Failures are swallowed, so a lost typing signal goes unnoticed.
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/dm/$id/typing", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    /**
     * Sends the file as a base64 string under the data key and returns only the url field of the
     * reply.
     */
    suspend fun upload(filename: String, base64: String): String {
        val res = api.request(
            "POST", "/api/uploads",
            buildJsonObject { put("filename", filename); put("data", base64) },
            auth = true,
        )
        return api.json.decodeFromJsonElement(JsonObject.serializer(), res).str("url")
    }

    /**
     * Read receipts are best effort: any failure is discarded, and the caller gets no sign of
     * whether the server recorded the read.
     */
    suspend fun markRead(id: Long) {
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/dm/$id/read", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    /**
     * 常规私信事件流：连 `/api/dm/stream`，用类型字段区分
     * dm（含私信消息对象）/ dm_typing / dm_read / dm_recall。
     */
    suspend fun streamDm(slot: String = "dm", onEvent: (DmEvent) -> Unit) {
        // The stream is registered under slot, and stopDmStream must receive the same slot to
        // close it. Unlike streamMatch, this call also passes a wsPath.
        api.streamEvents(
            path = "/api/dm/stream",
            slot = slot,
            wsPath = "/ws?kind=dm",
        ) { ev ->
            when (ev.str("type")) {
                "dm" -> {
                    // A dm event without a message object is still delivered, with a null message.
                    val m = ev.obj("message")
                    val msg = m?.let {
                        // Messages built from this stream always have fromMe set to false.
                        DmMessage(
                            id = it.num("id"),
                            fromMe = false,
                            content = it.str("content"),
                            createdAt = it.num("createdAt"),
                        )
                    }
                    onEvent(DmEvent("dm", ev.num("from"), msg))
                }
                "dm_typing" -> onEvent(DmEvent("typing", ev.num("from")))
                "dm_read" -> onEvent(DmEvent("read", ev.num("by")))
                "dm_recall" -> onEvent(DmEvent("recall", ev.num("from"), messageId = ev.num("messageId")))
            }
        }
    }

    /**
     * Must be called with the same slot as the streamDm call it ends; both methods default to dm.
     */
    fun stopDmStream(slot: String = "dm") = api.stopEvents(slot)

    // ================= 心动 =================
    suspend fun matchJoin(wantGender: String, wantRegion: String = "any", lat: Double? = null, lng: Double? = null): MatchStateResponse =
        api.json.decodeFromJsonElement(
            MatchStateResponse.serializer(),
            api.request("POST", "/api/match/join", buildJsonObject {
                put("wantGender", wantGender)
                put("wantRegion", wantRegion)
                // Coordinates are sent only as a pair, so passing lat without lng leaves both out
                // of the body.
                if (lat != null && lng != null) {
                    put("lat", lat)
                    put("lng", lng)
                }
            }, auth = true),
        )

    /** 上报当前坐标。 */
    suspend fun reportLocation(lat: Double, lng: Double): JsonObject =
        api.json.decodeFromJsonElement(
            JsonObject.serializer(),
            api.request("POST", "/api/location", buildJsonObject {
                put("lat", lat); put("lng", lng)
            }, auth = true),
        )

    /**
     * Cancelling is best effort: failures are discarded and nothing is returned.
     */
    suspend fun matchCancel() {
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/match/cancel", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    suspend fun matchState(): MatchStateResponse =
        api.json.decodeFromJsonElement(
            MatchStateResponse.serializer(),
            api.request("GET", "/api/match/state", auth = true),
        )

    /** 历史 session 列表。 */
    suspend fun matchHistory(): MatchHistoryResponse =
        api.json.decodeFromJsonElement(
            MatchHistoryResponse.serializer(),
            api.request("GET", "/api/match/history", auth = true),
        )

    /** 拉取单个 session 详情。 */
    suspend fun matchSession(id: Long): MatchSessionResponse =
        api.json.decodeFromJsonElement(
            MatchSessionResponse.serializer(),
            api.request("GET", "/api/match/session/$id", auth = true),
        )

    /**
     * Uses the same endpoint as matchSendMedia; this body holds content, while that one holds
     * type, url and an optional duration.
     */
    suspend fun matchSend(id: Long, content: String): MatchSendResponse =
        api.json.decodeFromJsonElement(
            MatchSendResponse.serializer(),
            api.request(
                "POST", "/api/match/session/$id/messages",
                buildJsonObject { put("content", content) },
                auth = true,
            ),
        )

    suspend fun matchSendMedia(id: Long, type: String, url: String, duration: Int = 0): MatchSendResponse =
        api.json.decodeFromJsonElement(
            MatchSendResponse.serializer(),
            api.request("POST", "/api/match/session/$id/messages", buildJsonObject {
                put("type", type); put("url", url)
                // As in sendMedia, a duration of 0 or less is left out of the body.
                if (duration > 0) put("duration", duration)
            }, auth = true),
        )

    /**
     * Typing signals in match sessions are best effort, and any failure is discarded.
     */
    suspend fun matchTyping(id: Long) {
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/match/session/$id/typing", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    /**
     * Takes a whole session and forwards only its id to matchTyping.
     */
    suspend fun sendMatchTyping(session: MatchSession) = matchTyping(session.id)

    /** Reports the peer of a match session. */
    suspend fun reportMatch(session: MatchSession): JsonObject =
        report(session.peer?.id ?: 0L, "match")

    /**
     * Any failure while leaving is discarded, so the call returns normally even when the request
     * fails.
     */
    suspend fun matchLeave(id: Long) {
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/match/session/$id/leave", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    suspend fun matchRecall(messageId: Long) {
        // Failures are swallowed here.
        runCatching {
            api.json.decodeFromJsonElement(
                JsonObject.serializer(),
                api.request("POST", "/api/match/messages/$messageId/recall", JsonObject(emptyMap()), auth = true),
            )
        }
    }

    /** 在心动 session 中关注对方。 */
    suspend fun matchFollow(sessionId: Long): FollowResponse =
        api.json.decodeFromJsonElement(
            FollowResponse.serializer(),
            api.request("POST", "/api/match/session/$sessionId/follow", JsonObject(emptyMap()), auth = true),
        )

    /** 订阅心动实时事件，连 `/api/match/stream`。 */
    suspend fun streamMatch(onEvent: (MatchEvent) -> Unit) {
        // The slot is fixed to match, the same slot stopMatchStream closes, and no wsPath is given
        // here. Every event is forwarded whatever its type string, and that string is copied
        // unchanged.
        api.streamEvents(
            path = "/api/match/stream",
            slot = "match",
        ) { ev ->
            // 缺失字段取零值
            val m = ev.obj("message")
            // When a message object is present, it is built with fromMe false and with its
            // recalled flag read from the payload.
            val msg = m?.let {
                MatchMessage(
                    id = it.num("id"),
                    sessionId = it.num("sessionId"),
                    fromMe = false,
                    content = it.str("content"),
                    recalled = it.flag("recalled"),
                    createdAt = it.num("createdAt"),
                )
            }
            // The sum works only when an event carries one of from and by. For example, with from
            // = 7 and no by, by reads as zero and fromId is 7. An embedded session object is
            // parsed with parseMatchSession; without one, session is null.
            onEvent(
                MatchEvent(
                    type = ev.str("type"),
                    sessionId = ev.num("sessionId"),
                    // from 与 by 相加作为 peerId
                    fromId = ev.num("from") + ev.num("by"),
                    message = msg,
                    messageId = ev.num("messageId"),
                    session = ev.obj("session")?.let { parseMatchSession(it) },
                )
            )
        }
    }

    /**
     * Closes the stream that streamMatch opened under the match slot.
     */
    fun stopMatchStream() = api.stopEvents("match")
}
