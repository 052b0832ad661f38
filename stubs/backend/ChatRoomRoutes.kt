// Stand-in for the app's backend, written for development and tests (not the real server).
// Public chat rooms: the room list, messages (text, [img], [audio], [redpacket]), the room's SSE stream that
// pushes `room_message` to every listener as messages arrive, uploads, @-mentions with read marks, red packets
// that split their total among claimers and move points (UserRec.points), and a transcription stand-in
// (speech recognition can't be had here): its text is made from the upload's name and length.
package backend

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject

class RoomRec(val id: Int, var name: String, var description: String) {
    var avatarUrl = ""; var enabled = true; var sort = 0L                 // set from the admin console (AdminModerationRoutes.kt)
    val messages = mutableListOf<JsonObject>()
    /** One queue per open stream; a message goes to each. */
    val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<JsonObject>>()
}

class RedPacketRec(val id: Int, val roomId: Int, val senderId: Long, val total: Int, val count: Int) {
    val claims = LinkedHashMap<Long, Int>()                         // user id → amount

    fun toJson(me: Long) = obj("id" to id, "total" to total, "count" to count, "claimedCount" to claims.size,
        "claimed" to (me in claims), "claimedAmount" to (claims[me] ?: 0))
}

class MentionRec(val id: Int, val userId: Long, val roomId: Int, val messageId: Long, val content: String) {
    val createdAt = System.currentTimeMillis()
    var readAt = 0L
}

class RoomState {
    val rooms = linkedMapOf(1 to RoomRec(1, "水月大厅", "新朋友在这里打个招呼"), 2 to RoomRec(2, "剧情茶话会", "聊聊最近追的故事"))
    val packets = HashMap<Int, RedPacketRec>()
    val mentions = mutableListOf<MentionRec>()
    var nextMessageId = 1L
}

private val states = WeakHashMap<Store, RoomState>()
internal val Store.chatRooms: RoomState get() = synchronized(states) { states.getOrPut(this) { RoomState() } }

/** Posts [content] as [u] in room [roomId]: stored, its @-mentions noted, pushed to the room's streams (a red packet's with its [packet]). */
internal fun Store.postRoomMessage(u: UserRec, roomId: Int, content: String, packet: RedPacketRec? = null): JsonObject {
    val s = chatRooms
    val room = s.rooms[roomId] ?: throw ApiError(404, "not_found", "聊天室不存在")
    val m = obj("id" to s.nextMessageId++, "roomId" to roomId, "userId" to u.id, "username" to u.username,
        "nickname" to u.nickname, "uid" to u.uid, "avatarColor" to u.avatarColor, "avatarUrl" to u.avatarUrl,
        "content" to content, "createdAt" to System.currentTimeMillis())
    room.messages += m
    val named = Regex("""@(\S+)""").findAll(content).map { it.groupValues[1] }.toSet()
    users.values.filter { it.id != u.id && (it.nickname in named || it.username in named) }.forEach {
        s.mentions += MentionRec(s.mentions.size + 1, it.id, roomId, m.num("id"), content)
    }
    val sent = packet?.let { JsonObject(m + ("redPacket" to it.toJson(u.id))) } ?: m
    room.listeners.forEach { it.offer(obj("type" to "room_message", "message" to sent)) }
    return sent
}

/** Claims one share of packet [id] for [u]: once each; the last share is what is left, others are 1..2× the average. */
internal fun Store.claimRedPacket(u: UserRec, id: Int): Int {
    val p = chatRooms.packets[id] ?: throw ApiError(404, "not_found", "红包不存在")
    if (u.id in p.claims) throw ApiError(400, "claimed", "你已经领过这个红包了")
    val left = p.count - p.claims.size
    if (left <= 0) throw ApiError(400, "empty", "红包已领完")
    val rest = p.total - p.claims.values.sum()
    val amount = if (left == 1) rest else Random.nextInt(1, (rest / left * 2).coerceIn(1, rest - (left - 1)) + 1)
    p.claims[u.id] = amount
    u.points += amount
    return amount
}

private fun JsonObject.num(key: String): Long = this[key].toString().toLong()

fun chatRoomRoutes(r: Router) {
    fun Req.room(): RoomRec = param("id").toIntOrNull()?.let { store.chatRooms.rooms[it] }
        ?: throw ApiError(404, "not_found", "聊天室不存在")

    r.get("/api/chat-rooms") { q ->
        q.user()
        obj("rooms" to q.store.chatRooms.rooms.values.filter { it.enabled }.sortedBy { it.sort }.map {
            obj("id" to it.id, "name" to it.name, "description" to it.description, "avatarUrl" to it.avatarUrl, "messageCount" to it.messages.size)
        })
    }

    // The latest 100 messages after `after`, with the red packets they carry (claimed as seen by the caller).
    r.get("/api/chat-rooms/{id}/messages") { q ->
        val u = q.user(); val room = q.room()
        val after = q.query("after").toLongOrNull() ?: 0L
        val list = room.messages.filter { it.num("id") > after }.takeLast(100)
        val ids = list.mapNotNull { Regex("""^\[redpacket](\d+)\[/redpacket]$""").find(it["content"].str())?.groupValues?.get(1)?.toInt() }
        obj("room" to obj("id" to room.id, "name" to room.name, "description" to room.description, "messageCount" to room.messages.size),
            "messages" to list, "redPackets" to ids.mapNotNull { q.store.chatRooms.packets[it]?.toJson(u.id) })
    }

    r.post("/api/chat-rooms/{id}/messages") { q ->
        val u = q.user(); val room = q.room()
        val content = q.str("content")
        if (content.isEmpty()) throw ApiError(400, "bad_request", "消息不能为空")
        obj("ok" to true, "message" to q.store.postRoomMessage(u, room.id, content))
    }

    // Images and voices as `{filename, data: base64}`, kept and served under /uploads/.
    r.post("/api/chat-rooms/upload") { q ->
        val u = q.user()
        val url = q.store.saveUpload("room-${u.id}", q.str("filename"), q.str("data"))
        val file = url.substringAfterLast('/')
        obj("ok" to true, "file" to file, "size" to (q.store.upload(file)?.size ?: 0), "url" to url)
    }

    r.post("/api/chat-rooms/transcribe") { q ->
        q.user()
        val file = q.str("url").substringAfterLast('/')
        val bytes = q.store.upload(file) ?: throw ApiError(404, "not_found", "语音不存在")
        obj("text" to "语音 $file（${bytes.size} 字节）")
    }

    // The sender pays the total now; claimers get their shares.
    r.post("/api/chat-rooms/{id}/redpacket") { q ->
        val u = q.user(); val room = q.room()
        val total = q.dbl("total")?.toInt() ?: 0
        val count = q.dbl("count")?.toInt() ?: 0
        if (count < 1 || total < count) throw ApiError(400, "bad_request", "每个红包至少 1 积分")
        if (u.points < total) throw ApiError(400, "insufficient_points", "积分不足")
        u.points -= total
        val s = q.store.chatRooms
        val p = RedPacketRec(s.packets.size + 1, room.id, u.id, total, count).also { s.packets[it.id] = it }
        obj("ok" to true, "message" to q.store.postRoomMessage(u, room.id, "[redpacket]${p.id}[/redpacket]", p))
    }

    r.post("/api/chat-redpackets/{id}/claim") { q ->
        val u = q.user()
        val id = q.param("id").toIntOrNull() ?: throw ApiError(404, "not_found", "红包不存在")
        val amount = q.store.claimRedPacket(u, id)
        val p = q.store.chatRooms.packets.getValue(id)
        obj("ok" to true, "amount" to amount, "claimedCount" to p.claims.size, "count" to p.count)
    }

    // Unread @ counts per room.
    r.get("/api/chat-room-mentions") { q ->
        val u = q.user(); val s = q.store.chatRooms
        obj("mentions" to s.mentions.filter { it.userId == u.id && it.readAt == 0L }.groupBy { it.roomId }.map { (rid, l) ->
            obj("roomId" to rid, "roomName" to s.rooms[rid]?.name.orEmpty(), "count" to l.size)
        })
    }

    r.get("/api/chat-rooms/{id}/mentions") { q ->
        val u = q.user(); val room = q.room()
        obj("mentions" to q.store.chatRooms.mentions.filter { it.userId == u.id && it.roomId == room.id }.map {
            obj("id" to it.id, "message_id" to it.messageId, "content" to it.content, "created_at" to it.createdAt, "read_at" to it.readAt)
        })
    }

    r.post("/api/chat-rooms/{id}/mentions/read") { q ->
        val u = q.user(); val room = q.room()
        val now = System.currentTimeMillis()
        q.store.chatRooms.mentions.filter { it.userId == u.id && it.roomId == room.id && it.readAt == 0L }.forEach { it.readAt = now }
        obj("ok" to true)
    }

    // SSE: every message posted from now on, as `room_message`; a `ping` frame every 15 s finds a closed client.
    r.get("/api/chat-rooms/{id}/stream") { q ->
        q.user(); val room = q.room()
        val queue = LinkedBlockingQueue<JsonObject>().also { room.listeners += it }
        Stream { sse ->
            try {
                while (true) sse.send(queue.poll(15, TimeUnit.SECONDS) ?: obj("type" to "ping"))
            } catch (_: InterruptedException) {
            } finally {
                room.listeners -= queue
            }
        }
    }
}

private fun kotlinx.serialization.json.JsonElement?.str(): String =
    (this as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()
