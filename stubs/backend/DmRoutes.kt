// Stand-in for the app's backend, written for development and tests (not the real server).
// Direct messages: threads with the last message and unread, paged messages, text/image/voice, recall, typing,
// read state, the live event stream (`/api/dm/stream`, SSE) (media go through `/api/uploads` in MatchRoutes.kt).
package backend

import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject

/** One direct message; times in ms. [readAt] is when its recipient read it (0 = unread). */
class DmMsg(val id: Long, val from: Long, val to: Long, val type: String, val content: String) {
    val createdAt = System.currentTimeMillis()
    var readAt = 0L
    var recalled = false

    fun peerOf(me: Long) = if (from == me) to else from

    /** The app's `DmMessage` as [me] sees it; a recalled message keeps no content. */
    fun toJson(me: Long) = obj("id" to id, "fromMe" to (from == me), "type" to type, "content" to if (recalled) "" else content,
        "recalled" to recalled, "createdAt" to createdAt, "readAt" to readAt)

    /** The line the inbox and notifications show. */
    fun preview() = when {
        recalled -> "消息已撤回"
        type == "image" -> "[图片]"
        type == "audio" -> "[语音]"
        else -> content
    }
}

/** Every message, oldest first, and the open event streams by user. */
class DmState {
    val messages = mutableListOf<DmMsg>()
    var nextId = 1L
    val streams = HashMap<Long, MutableList<LinkedBlockingQueue<JsonObject>>>()
}

private val states = WeakHashMap<Store, DmState>()
internal val Store.dm: DmState get() = synchronized(states) { states.getOrPut(this) { DmState() } }

private const val PAGE = 30

/** Sends [u] a message from [from] and pushes it live to [u]'s streams. */
internal fun Store.sendDm(from: UserRec, u: UserRec, type: String, content: String): DmMsg {
    val m = DmMsg(dm.nextId++, from.id, u.id, type, content)
    dm.messages += m
    push(u.id, obj("type" to "dm", "from" to from.id, "message" to m.toJson(u.id)))
    return m
}

private fun Store.push(userId: Long, event: JsonObject) = dm.streams[userId].orEmpty().forEach { it.offer(event) }

/** The app's `SocialUser`. */
private fun socialUser(u: UserRec, me: UserRec) = obj("id" to u.id, "username" to u.username, "nickname" to u.nickname,
    "avatarUrl" to u.avatarUrl, "avatarColor" to u.avatarColor, "uid" to u.uid, "gender" to u.gender, "ipRegion" to "",
    "ipCountry" to "", "geoConfirmed" to false, "createdAt" to u.createdAt, "isSelf" to (u.id == me.id))

fun dmRoutes(r: Router) {
    fun Req.peer(): UserRec = param("userId").toLongOrNull()?.let { store.users[it] } ?: throw ApiError(404, "not_found", "用户不存在")

    // One thread per peer, latest first; unread counts the peer's messages not read yet.
    r.get("/api/dm/threads") { q ->
        val me = q.user()
        val mine = q.store.dm.messages.filter { it.from == me.id || it.to == me.id }
        val threads = mine.groupBy { it.peerOf(me.id) }.entries.sortedByDescending { it.value.last().id }.mapNotNull { (peerId, list) ->
            val peer = q.store.users[peerId] ?: return@mapNotNull null
            val last = list.last()
            val unread = list.count { it.to == me.id && it.readAt == 0L && !it.recalled }
            obj("user" to socialUser(peer, me), "lastMessage" to last.preview(), "lastFromMe" to (last.from == me.id),
                "lastAt" to last.createdAt, "unread" to unread)
        }
        obj("threads" to threads, "unread" to mine.count { it.to == me.id && it.readAt == 0L && !it.recalled })
    }

    // Until the client hangs up: each event for the caller as it happens, and a `ping` every 15 s.
    r.get("/api/dm/stream") { q ->
        val me = q.user()
        val queue = LinkedBlockingQueue<JsonObject>()
        val streams = q.store.dm.streams
        streams.getOrPut(me.id) { mutableListOf() } += queue
        Stream { sse ->
            try {
                while (true) sse.send(queue.poll(15, TimeUnit.SECONDS) ?: obj("type" to "ping"))
            } catch (_: InterruptedException) {
            } finally {
                synchronized(q.store) { streams[me.id]?.remove(queue) }
            }
        }
    }

    // The newest PAGE messages before message `before` (0 = the newest), oldest first.
    r.get("/api/dm/{userId}") { q ->
        val me = q.user()
        val peer = q.peer()
        val before = q.query("before").toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val page = q.store.dm.messages.filter { it.peerOf(me.id) == peer.id && (it.from == me.id || it.to == me.id) && it.id < before }
            .takeLast(PAGE)
        obj("user" to socialUser(peer, me), "messages" to page.map { it.toJson(me.id) })
    }

    // Text `{content}`, or media `{type, url, duration?}` kept as the content the bubbles read.
    r.post("/api/dm/{userId}") { q ->
        val me = q.user()
        val peer = q.peer()
        val type = q.str("type").ifEmpty { "text" }
        val content = when (type) {
            "image" -> "[img]${q.str("url")}[/img]"
            "audio" -> "[audio]${q.str("url")}|${q.dbl("duration")?.toInt() ?: 1}[/audio]"
            else -> q.str("content")
        }
        if (content.isEmpty() || (type != "text" && q.str("url").isEmpty())) throw ApiError(400, "bad_request", "消息不能为空")
        obj("ok" to true, "message" to q.store.sendDm(me, peer, type, content).toJson(me.id))
    }

    // Only the sender recalls; both sides hear of it.
    r.post("/api/dm/messages/{msgId}/recall") { q ->
        val me = q.user()
        val m = q.param("msgId").toLongOrNull()?.let { id -> q.store.dm.messages.firstOrNull { it.id == id } }
            ?.takeIf { it.from == me.id } ?: throw ApiError(404, "not_found", "消息不存在")
        m.recalled = true
        listOf(m.to, m.from).forEach { q.store.push(it, obj("type" to "dm_recall", "from" to me.id, "messageId" to m.id)) }
        obj("ok" to true)
    }

    r.post("/api/dm/{userId}/typing") { q ->
        val me = q.user()
        q.store.push(q.peer().id, obj("type" to "dm_typing", "from" to me.id))
        obj("ok" to true)
    }

    // Reads the peer's messages to the caller; the peer hears it.
    r.post("/api/dm/{userId}/read") { q ->
        val me = q.user()
        val peer = q.peer()
        val now = System.currentTimeMillis()
        q.store.dm.messages.filter { it.from == peer.id && it.to == me.id && it.readAt == 0L }.forEach { it.readAt = now }
        q.store.push(peer.id, obj("type" to "dm_read", "by" to me.id))
        obj("ok" to true)
    }
}
