// Stand-in for the app's backend, written for development and tests (not the real server).
// Random match ("心动", backend.md §10): a queue that pairs waiting users by the gender and region each wants,
// anonymous sessions with messages, typing, recall and leave, told live on the match event stream (SSE); following
// the peer (into ProfileRoutes' follow graph), and the /api/uploads the social screens send images and voice through.
package backend

import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject

/** A user in the queue: the peer's gender ("any" | "male" | "female") and region ("any" | "city": within 50 km). */
class MatchWant(val userId: Long, val gender: String, val region: String) {
    val since = System.currentTimeMillis()
}

class MatchMsgRec(val id: Long, val sessionId: Long, val fromId: Long, val content: String) {
    var recalled = false
    val createdAt = System.currentTimeMillis()

    /** The app's `MatchMessage` as [viewer] sees it; a recalled message keeps its place, emptied. */
    fun toJson(viewer: Long) = obj("id" to id, "sessionId" to sessionId, "fromMe" to (fromId == viewer),
        "content" to (if (recalled) "" else content), "recalled" to recalled, "createdAt" to createdAt)
}

class MatchSessionRec(val id: Long, val a: Long, val b: Long) {
    var status = "active"
    val createdAt = System.currentTimeMillis()
    var endedAt = 0L
    val messages = mutableListOf<MatchMsgRec>()
    fun peerOf(uid: Long) = if (uid == a) b else a
}

class MatchBoard {
    val waiting = LinkedHashMap<Long, MatchWant>()
    val sessions = LinkedHashMap<Long, MatchSessionRec>()
    /** Each user's events not sent yet; a new stream of the user's starts a new queue (nothing older is replayed). */
    val streams = HashMap<Long, LinkedBlockingQueue<JsonObject>>()
    var nextSessionId = 1L
    var nextMsgId = 1L
}

private val boards = WeakHashMap<Store, MatchBoard>()
internal val Store.match: MatchBoard get() = synchronized(boards) { boards.getOrPut(this) { MatchBoard() } }

internal fun Store.pushMatch(uid: Long, event: JsonObject) { match.streams.getOrPut(uid) { LinkedBlockingQueue() }.offer(event) }

private fun genderLabel(g: String) = when (g) { "male" -> "男"; "female" -> "女"; else -> "保密" }

private fun peerJson(p: UserRec?) = p?.let {
    obj("id" to it.id, "username" to it.username, "nickname" to it.nickname, "avatarUrl" to it.avatarUrl,
        "avatarColor" to it.avatarColor, "uid" to it.uid, "gender" to it.gender, "genderLabel" to genderLabel(it.gender))
}

internal fun Store.matchSessionJson(s: MatchSessionRec, viewer: Long): JsonObject {
    val last = s.messages.lastOrNull()
    val text = when {
        last == null -> ""
        last.recalled -> "消息已撤回"
        last.content.startsWith("[img]") -> "[图片]"
        last.content.startsWith("[audio]") -> "[语音]"
        else -> last.content
    }
    return obj("id" to s.id, "status" to s.status, "createdAt" to s.createdAt, "endedAt" to s.endedAt,
        "peer" to peerJson(users[s.peerOf(viewer)]), "lastMessage" to text, "lastAt" to (last?.createdAt ?: s.createdAt))
}

/** Within [km] of each other; false when either place is unknown. */
private fun near(x: UserRec, y: UserRec, km: Double = 50.0): Boolean {
    val (la, na, lb, nb) = listOf(x.lat ?: return false, x.lng ?: return false, y.lat ?: return false, y.lng ?: return false).map(Math::toRadians)
    val h = Math.sin((lb - la) / 2).let { it * it } + Math.cos(la) * Math.cos(lb) * Math.sin((nb - na) / 2).let { it * it }
    return 2 * 6371.0 * Math.asin(Math.sqrt(h)) <= km
}

/** [w] (of [me]) accepts [other]. */
private fun accepts(w: MatchWant, me: UserRec, other: UserRec) =
    (w.gender == "any" || w.gender == other.gender) && (w.region == "any" || near(me, other))

internal fun Store.activeMatch(uid: Long) = match.sessions.values.lastOrNull { it.status == "active" && (it.a == uid || it.b == uid) }

internal fun Store.matchState(u: UserRec): JsonObject {
    val m = match
    val w = m.waiting[u.id]
    val s = activeMatch(u.id)
    return obj("status" to (if (w != null) "waiting" else if (s != null) "matched" else "idle"), "waiting" to m.waiting.size,
        "wantGender" to (w?.gender ?: "any"), "wantRegion" to (w?.region ?: "any"), "since" to (w?.since ?: 0L),
        "session" to s?.let { matchSessionJson(it, u.id) })
}

/** Queues [u]; the longest-waiting user each of the two accepts makes a session, told to both as `match_found`. */
internal fun Store.joinMatch(u: UserRec, gender: String, region: String): JsonObject {
    val m = match
    m.waiting.remove(u.id)
    val want = MatchWant(u.id, gender.ifEmpty { "any" }, region.ifEmpty { "any" })
    val partner = m.waiting.values.firstOrNull { w -> users[w.userId]?.let { p -> accepts(want, u, p) && accepts(w, p, u) } == true }
    if (partner == null) {
        m.waiting[u.id] = want
        return matchState(u)
    }
    m.waiting.remove(partner.userId)
    val s = MatchSessionRec(m.nextSessionId++, partner.userId, u.id).also { m.sessions[it.id] = it }
    listOf(s.a, s.b).forEach { pushMatch(it, obj("type" to "match_found", "sessionId" to s.id, "session" to matchSessionJson(s, it))) }
    return matchState(u)
}

/** [u]'s message in [s] (text, or `[img]url[/img]` / `[audio]url|seconds[/audio]`), sent live to the peer. */
internal fun Store.sendMatch(u: UserRec, s: MatchSessionRec, content: String): MatchMsgRec {
    if (s.status != "active") throw ApiError(400, "session_ended", "会话已结束")
    if (content.isEmpty()) throw ApiError(400, "bad_request", "消息不能为空")
    val msg = MatchMsgRec(match.nextMsgId++, s.id, u.id, content).also { s.messages += it }
    val peer = s.peerOf(u.id)
    pushMatch(peer, obj("type" to "match_message", "sessionId" to s.id, "from" to u.id, "message" to msg.toJson(peer)))
    return msg
}

internal fun Store.typingMatch(u: UserRec, s: MatchSessionRec) =
    pushMatch(s.peerOf(u.id), obj("type" to "match_typing", "sessionId" to s.id, "from" to u.id))

/** Ends [s]; the peer is told (`match_left`). Leaving an ended session changes nothing. */
internal fun Store.leaveMatch(u: UserRec, s: MatchSessionRec) {
    if (s.status != "active") return
    s.status = "ended"
    s.endedAt = System.currentTimeMillis()
    pushMatch(s.peerOf(u.id), obj("type" to "match_left", "sessionId" to s.id, "by" to u.id))
}

/** Recalls [u]'s own message [id]; both sides are told (`match_recall`). */
internal fun Store.recallMatch(u: UserRec, id: Long) {
    val s = match.sessions.values.firstOrNull { s -> s.messages.any { it.id == id && it.fromId == u.id } }
        ?: throw ApiError(404, "not_found", "消息不存在")
    s.messages.first { it.id == id }.recalled = true
    listOf(s.a, s.b).forEach { pushMatch(it, obj("type" to "match_recall", "sessionId" to s.id, "messageId" to id, "from" to u.id)) }
}

fun matchRoutes(r: Router) {
    fun Req.session(u: UserRec): MatchSessionRec =
        param("id").toLongOrNull()?.let { store.match.sessions[it] }?.takeIf { it.a == u.id || it.b == u.id }
            ?: throw ApiError(404, "not_found", "会话不存在")

    r.post("/api/match/join") { q ->
        val u = q.user()
        val lat = q.dbl("lat"); val lng = q.dbl("lng")
        if (lat != null && lng != null) { u.lat = lat; u.lng = lng }
        q.store.joinMatch(u, q.str("wantGender"), q.str("wantRegion"))
    }
    r.post("/api/match/cancel") { q -> q.store.match.waiting.remove(q.user().id); obj("ok" to true) }
    r.get("/api/match/state") { q -> q.store.matchState(q.user()) }
    r.get("/api/match/history") { q ->
        val u = q.user()
        obj("sessions" to q.store.match.sessions.values.filter { it.a == u.id || it.b == u.id }.reversed().map { q.store.matchSessionJson(it, u.id) })
    }
    r.get("/api/match/session/{id}") { q ->
        val u = q.user()
        val s = q.session(u)
        obj("session" to q.store.matchSessionJson(s, u.id), "peer" to peerJson(q.store.users[s.peerOf(u.id)]),
            "messages" to s.messages.map { it.toJson(u.id) })
    }
    r.post("/api/match/session/{id}/messages") { q ->
        val u = q.user()
        val s = q.session(u)
        val content = q.str("content").ifEmpty {
            when (q.str("type")) {
                "image" -> q.str("url").takeIf { it.isNotEmpty() }?.let { "[img]$it[/img]" }
                "audio", "voice" -> q.str("url").takeIf { it.isNotEmpty() }?.let { "[audio]$it|${q.str("duration").ifEmpty { "1" }}[/audio]" }
                else -> null
            } ?: ""
        }
        obj("ok" to true, "message" to q.store.sendMatch(u, s, content).toJson(u.id))
    }
    r.post("/api/match/session/{id}/typing") { q -> val u = q.user(); q.store.typingMatch(u, q.session(u)); obj("ok" to true) }
    r.post("/api/match/session/{id}/leave") { q -> val u = q.user(); q.store.leaveMatch(u, q.session(u)); obj("ok" to true) }
    r.post("/api/match/messages/{id}/recall") { q ->
        q.store.recallMatch(q.user(), q.param("id").toLongOrNull() ?: 0L)
        obj("ok" to true)
    }
    // Following the peer joins the follow graph (ProfileRoutes.kt); the stats are the follower's.
    r.post("/api/match/session/{id}/follow") { q ->
        val u = q.user()
        val g = q.store.social
        g.follow(u.id, q.session(u).peerOf(u.id))
        obj("ok" to true, "following" to true, "stats" to obj("works" to q.store.works.values.count { it.authorId == u.id },
            "followers" to g.followersOf(u.id).size, "following" to g.followingOf(u.id).size, "likes" to 0, "unread" to 0))
    }
    r.post("/api/uploads") { q ->
        val u = q.user()
        obj("url" to q.store.saveUpload("u-${u.id}", q.str("filename"), q.str("data")))
    }

    // The user's match events; a ping every second when there is none, so a gone client is noticed.
    r.get("/api/match/stream") { q ->
        val u = q.user()
        val store = q.store
        val queue = LinkedBlockingQueue<JsonObject>().also { store.match.streams[u.id] = it }
        Stream { sse ->
            try {
                while (synchronized(store) { store.match.streams[u.id] === queue }) {
                    val ev = queue.poll(1, TimeUnit.SECONDS)
                    try {
                        sse.send(ev ?: obj("type" to "ping"))
                    } catch (e: IOException) {
                        if (ev != null) synchronized(store) { store.pushMatch(u.id, ev) }
                        throw e
                    }
                }
            } catch (_: InterruptedException) {
            }
        }
    }
}
