// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's chat rooms and moderation (/api/admin/chat-rooms*, /api/admin/moderation*): rooms the user side's
// list follows (ChatRoomRoutes.kt), and the reports (ProfileRoutes.kt) and sign-in appeals (AuthRoutes.kt) to judge.
// Admins only, as in AdminRoutes.kt.
package backend

import java.util.WeakHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The moderation side of one [Store]: the cases flagged for review, and how each report was settled. */
class ModerationState {
    val cases = LinkedHashMap<Long, JsonObject>()
    val reportStatus = HashMap<Long, String>()                      // report id → "valid" | "dismissed"
    var nextId = 1L
}

private val moderations = WeakHashMap<Store, ModerationState>()

fun moderationState(store: Store): ModerationState = synchronized(moderations) { moderations.getOrPut(store) { ModerationState() } }

/** The stand-in's judge (no model here): a word list. Null when it can't tell, and the case waits for a person. */
private val BLOCKED = listOf("赌博", "诈骗", "色情", "代练")
private fun judge(text: String): String? = if (BLOCKED.any { it in text }) "violation" else if (text.isBlank()) null else "resolved"

/** Files [text] (and [media], a /uploads/ address) by [u] as a pending case, as the moderation chain does when it fails. */
fun addCase(store: Store, u: UserRec, type: String, text: String, media: String = ""): Long = synchronized(store) {
    val s = moderationState(store); val id = s.nextId++
    s.cases[id] = obj("id" to id, "type" to type, "status" to "pending", "userId" to u.id, "username" to u.username,
        "nickname" to u.nickname, "text" to text, "media" to media, "seconds" to 0, "reason" to "", "createdAt" to System.currentTimeMillis())
    id
}

private fun roomJson(r: RoomRec) = obj("id" to r.id, "name" to r.name, "description" to r.description, "avatarUrl" to r.avatarUrl,
    "enabled" to r.enabled, "sort" to r.sort, "messageCount" to r.messages.size)

/** Sets the room fields the body holds. */
private fun Req.applyRoom(r: RoomRec) {
    if ("name" in body) r.name = str("name").ifEmpty { throw ApiError(400, "bad_request", "名称必填") }
    if ("description" in body) r.description = str("description")
    if ("avatarUrl" in body) r.avatarUrl = str("avatarUrl")
    bool("enabled")?.let { r.enabled = it }
    dbl("sort")?.let { r.sort = it.toLong() }
}

private fun Req.adminRoom(): RoomRec = param("id").toIntOrNull()?.let { store.chatRooms.rooms[it] }
    ?: throw ApiError(404, "not_found", "聊天室不存在")

private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))

private fun Req.case(): JsonObject = param("id").toLongOrNull()?.let { moderationState(store).cases[it] }
    ?: throw ApiError(404, "not_found", "审核记录不存在")
private fun Req.setCase(c: JsonObject) { moderationState(store).cases[c.long("id")] = c }
private fun Req.report(): JsonObject = param("id").toLongOrNull()?.let { id -> store.social.reports.firstOrNull { it.long("id") == id } }
    ?: throw ApiError(404, "not_found", "举报不存在")
private fun Req.appeal(): Int = param("id").toLongOrNull()?.let { id -> store.appeals.indexOfFirst { it.long("id") == id } }
    ?.takeIf { it >= 0 } ?: throw ApiError(404, "not_found", "申诉不存在")

/** Bans user [id] for [reason] (their sessions end; the sign-in then offers the appeal). */
private fun Req.ban(id: Long, reason: String) {
    val u = store.users[id] ?: throw ApiError(404, "not_found", "用户不存在")
    backend.setStatus(u.username, "banned", reason)
}

private fun reportJson(store: Store, r: JsonObject) = r.with("status" to (moderationState(store).reportStatus[r.long("id")] ?: "pending"),
    "reporterName" to store.users[r.long("reporterId")]?.nickname.orEmpty(), "targetName" to store.users[r.long("targetUserId")]?.nickname.orEmpty())

fun adminModerationRoutes(r: Router) {
    r.get("/api/admin/chat-rooms") { q ->
        q.adminUser()
        synchronized(q.store) { obj("rooms" to q.store.chatRooms.rooms.values.sortedBy { it.sort }.map(::roomJson)) }
    }
    r.post("/api/admin/chat-rooms") { q ->
        q.adminUser()
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "名称必填")
        synchronized(q.store) {
            val rooms = q.store.chatRooms.rooms
            val room = RoomRec((rooms.keys.maxOrNull() ?: 0) + 1, "", "").also { q.applyRoom(it); rooms[it.id] = it }
            obj("room" to roomJson(room))
        }
    }
    r.patch("/api/admin/chat-rooms/{id}") { q ->
        q.adminUser()
        synchronized(q.store) { obj("room" to roomJson(q.adminRoom().also { q.applyRoom(it) })) }
    }
    r.delete("/api/admin/chat-rooms/{id}") { q ->
        q.adminUser()
        synchronized(q.store) { q.store.chatRooms.rooms.remove(q.adminRoom().id) }
        obj("ok" to true)
    }
    r.post("/api/admin/chat-rooms/upload") { q ->
        q.adminUser()
        obj("url" to q.store.saveUpload("room-avatar", q.str("filename"), q.str("data")))
    }

    // ---- moderation: cases, reports, appeals ----
    r.get("/api/admin/moderation/overview") { q ->
        q.adminUser()
        synchronized(q.store) {
            val cases = moderationState(q.store).cases.values
            obj("pendingCases" to cases.count { it.text("status") == "pending" }, "violationCases" to cases.count { it.text("status") == "violation" },
                "resolvedCases" to cases.count { it.text("status") == "resolved" },
                "pendingReports" to q.store.social.reports.count { reportJson(q.store, it).text("status") == "pending" },
                "pendingAppeals" to q.store.appeals.count { it.text("status") == "pending" })
        }
    }
    r.get("/api/admin/moderation/cases") { q ->
        q.adminUser()
        val status = q.query("status")
        synchronized(q.store) { obj("cases" to moderationState(q.store).cases.values.filter { status.isEmpty() || it.text("status") == status }.reversed()) }
    }
    // A person's verdict: "violation" or "pass".
    r.post("/api/admin/moderation/cases/{id}/resolve") { q ->
        q.adminUser()
        val status = when (q.str("decision")) { "violation" -> "violation"; "pass" -> "resolved"; else -> throw ApiError(400, "bad_request", "未知的处理结果") }
        synchronized(q.store) { q.setCase(q.case().with("status" to status, "reason" to "人工复核")) }
        obj("ok" to true)
    }
    // Judged again; what the judge can't tell stays pending.
    r.post("/api/admin/moderation/cases/{id}/rejudge") { q ->
        q.adminUser()
        synchronized(q.store) {
            val c = q.case(); val verdict = judge(c.text("text"))
            val next = if (verdict == null) c else c.with("status" to verdict, "reason" to "重新判定")
            q.setCase(next)
            obj("ok" to true, "case" to next)
        }
    }
    r.post("/api/admin/moderation/cases/{id}/overturn") { q ->
        q.adminUser()
        synchronized(q.store) { q.setCase(q.case().with("status" to "resolved", "reason" to "已撤销违规判定")) }
        obj("ok" to true)
    }
    r.post("/api/admin/moderation/cases/{id}/ban") { q ->
        q.adminUser()
        synchronized(q.store) {
            val c = q.case(); q.ban(c.long("userId"), "发布违规内容")
            q.setCase(c.with("status" to "violation"))
        }
        obj("ok" to true)
    }
    r.get("/api/admin/reports") { q ->
        q.adminUser()
        val status = q.query("status")
        synchronized(q.store) { obj("reports" to q.store.social.reports.map { reportJson(q.store, it) }.filter { status.isEmpty() || it.text("status") == status }.reversed()) }
    }
    // "valid" or "dismiss".
    r.post("/api/admin/reports/{id}/resolve") { q ->
        q.adminUser()
        val status = when (q.str("decision")) { "valid" -> "valid"; "dismiss" -> "dismissed"; else -> throw ApiError(400, "bad_request", "未知的处理结果") }
        synchronized(q.store) { moderationState(q.store).reportStatus[q.report().long("id")] = status }
        obj("ok" to true)
    }
    r.post("/api/admin/reports/{id}/ban") { q ->
        q.adminUser()
        synchronized(q.store) {
            val rep = q.report(); q.ban(rep.long("targetUserId"), "被举报：" + rep.text("reason"))
            moderationState(q.store).reportStatus[rep.long("id")] = "valid"
        }
        obj("ok" to true)
    }
    r.get("/api/admin/appeals") { q ->
        q.adminUser()
        val status = q.query("status")
        synchronized(q.store) { obj("appeals" to q.store.appeals.filter { status.isEmpty() || it.text("status") == status }.reversed()) }
    }
    // Approving lifts the ban; rejecting keeps it.
    r.post("/api/admin/appeals/{id}/{decision}") { q ->
        q.adminUser()
        val decision = q.param("decision").takeIf { it == "approve" || it == "reject" } ?: throw ApiError(404, "not_found", "未知的操作")
        synchronized(q.store) {
            val i = q.appeal(); val a = q.store.appeals[i]
            if (decision == "approve") q.store.users[a.long("userId")]?.let { q.backend.setStatus(it.username, "active") }
            q.store.appeals[i] = a.with("status" to if (decision == "approve") "approved" else "rejected")
        }
        obj("ok" to true)
    }
}
