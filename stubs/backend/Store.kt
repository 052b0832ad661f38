// Stand-in for the app's backend, written for development and tests (not the real server).
// In-memory state. Request handlers run under this object's lock (see Backend.dispatch).
package backend

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A user as the server keeps it; [toJson] gives the app's `User` shape. */
class UserRec(val id: Long, var username: String, var nickname: String, var email: String, var role: String) {
    var gender = "secret"
    var salt = ""
    var passHash = ""
    var securityQuestion = ""
    var securityAnswerHash = ""
    var securityEnabled = false
    var avatarUrl = ""
    var status = "active"
    var banReason = ""
    var bannedAt = 0L
    var avatarColor = "#6d8cff"
    var points = 0L
    var lat: Double? = null
    var lng: Double? = null
    val createdAt = System.currentTimeMillis()
    var lastLoginAt = 0L
    var invitedBy = 0L // the user whose invite code this one signed up with
    val uid get() = (100000 + id).toString()
    val inviteCode get() = "SY$uid"

    /**
     * The JSON always gives totalRecharge 0.0, totalCheckin 0 and avatarPending false, whatever
     * the user has done. The wallet and order endpoints in ShopRoutes.kt work out the real totals
     * from the shop.
     */
    fun toJson(): JsonObject = obj(
        "id" to id, "username" to username, "nickname" to nickname, "email" to email, "uid" to uid,
        "gender" to gender, "securityQuestion" to securityQuestion, "securityEnabled" to securityEnabled,
        "avatarUrl" to avatarUrl, "avatarPending" to false, "role" to role, "status" to status,
        "avatarColor" to avatarColor, "points" to points, "totalRecharge" to 0.0, "totalCheckin" to 0,
        "createdAt" to createdAt, "lastLoginAt" to lastLoginAt,
    )
}

class Store(private val adminUser: String) {
    private val random = SecureRandom()
    private var nextId = 1L
    val users = LinkedHashMap<Long, UserRec>()
    private val tokens = HashMap<String, Long>()                   // token → user id
    private val codes = HashMap<String, Pair<String, Long>>()      // email → (code, expires at)
    private val uploads = HashMap<String, ByteArray>()             // file name under /uploads/ → bytes
    private val tickets = HashMap<String, Long>()                  // appeal ticket → user id
    private val pendingSecurity = HashMap<String, Pair<Long, Long>>() // client → (user id, expires at)
    val appeals = mutableListOf<JsonObject>()
    val social = SocialGraph()                                     // follows and reports (ProfileRoutes.kt)

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun hash(salt: String, text: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$text".toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- users ----
    fun byName(name: String) = users.values.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }
    fun byEmail(email: String) = email.trim().takeIf { it.isNotEmpty() }
        ?.let { e -> users.values.firstOrNull { it.email.equals(e, ignoreCase = true) } }

    fun createUser(username: String, password: String, nickname: String, email: String): UserRec {
        val role = if (adminUser.isNotEmpty() && username.equals(adminUser, ignoreCase = true)) "admin" else "user"
        val u = UserRec(nextId++, username, nickname.ifBlank { username }, email.trim().lowercase(), role)
        setPassword(u, password)
        users[u.id] = u
        return u
    }

    fun setPassword(u: UserRec, password: String) {
        u.salt = hex(16)
        u.passHash = hash(u.salt, password)
    }

    fun checkPassword(u: UserRec, password: String) = u.passHash.isNotEmpty() && u.passHash == hash(u.salt, password)

    fun setSecurityAnswer(u: UserRec, answer: String) {
        u.securityAnswerHash = hash("q${u.id}", answer.trim().lowercase())
    }

    fun checkSecurityAnswer(u: UserRec, answer: String) = u.securityAnswerHash.isNotEmpty() && u.securityAnswerHash == hash("q${u.id}", answer.trim().lowercase())

    // ---- tokens ----
    fun issueToken(u: UserRec): String = hex(24).also { tokens[it] = u.id }
    fun userByToken(token: String): UserRec? = if (token.isEmpty()) null else tokens[token]?.let { users[it] }
    fun revoke(token: String) { tokens.remove(token) }
    fun revokeAll(u: UserRec) { tokens.values.removeAll { it == u.id } }

    // ---- email codes ----
    fun newEmailCode(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email.trim().lowercase()] = code to System.currentTimeMillis() + CODE_TTL_S * 1000
        return code
    }

    fun lastEmailCode(email: String): String? = codes[email.trim().lowercase()]?.first

    /** Checks and uses up the code sent to [email]. */
    fun useEmailCode(email: String, code: String) {
        val key = email.trim().lowercase()
        val (want, expires) = codes[key] ?: throw badCode()
        if (want != code.trim() || System.currentTimeMillis() > expires) throw badCode()
        codes.remove(key)
    }

    private fun badCode() = ApiError(400, "invalid_code", "验证码错误或已过期")

    // ---- security question step ----
    fun setPendingSecurity(client: String, u: UserRec) {
        pendingSecurity[client] = u.id to System.currentTimeMillis() + 5 * 60_000
    }

    fun pendingSecurity(client: String): UserRec? =
        pendingSecurity[client]?.takeIf { System.currentTimeMillis() <= it.second }?.let { users[it.first] }

    fun clearPendingSecurity(client: String) { pendingSecurity.remove(client) }

    // ---- appeals ----
    fun ticketFor(u: UserRec): String = tickets.entries.firstOrNull { it.value == u.id }?.key ?: hex(12).also { tickets[it] = u.id }
    fun userByTicket(ticket: String): UserRec? = tickets[ticket.trim()]?.let { users[it] }

    // ---- uploads ----
    /** Stores base64 [data] as a file named after [prefix] and [filename]'s extension; returns "/uploads/<file>". */
    fun saveUpload(prefix: String, filename: String, data: String): String {
        val bytes = runCatching { java.util.Base64.getMimeDecoder().decode(data.substringAfter("base64,")) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) throw ApiError(400, "bad_file", "文件数据无效")
        val ext = filename.substringAfterLast('.', "").lowercase().takeIf { it in CONTENT_TYPES } ?: "jpg"
        val name = "$prefix-${hex(6)}.$ext"
        uploads[name] = bytes
        return "/uploads/$name"
    }

    fun upload(name: String): ByteArray? = uploads[name]

    // ---- works, conversations, agents, posts ----
    val works = LinkedHashMap<Long, WorkRec>()
    val conversations = LinkedHashMap<Long, ConvRec>()
    val agents = LinkedHashMap<Long, AgentRec>()
    val posts = mutableListOf<JsonObject>()
    val searchCounts = HashMap<Long, Int>()                        // user id → searches made on /api/apps
    private var nextWorkId = 1L
    private var nextCommentId = 1L
    private var nextConvId = 1L
    private var nextMsgId = 1L

    fun newWork(author: UserRec, name: String): WorkRec = WorkRec(nextWorkId++, author.id, name).also { works[it.id] = it }
    fun newComment(u: UserRec, stars: Int, content: String) = CommentRec(nextCommentId++, u.id, stars, content)
    fun newConversation(u: UserRec, title: String): ConvRec = ConvRec(nextConvId++, u.id, title).also { conversations[it.id] = it }

    /** Appends a copy of [m] to [c] under a new id (branching). */
    fun copyMessage(c: ConvRec, m: MsgRec): MsgRec = m.copy(nextMsgId++, c.id).also { c.messages += it }

    // ---- saves ----
    val saves = LinkedHashMap<Long, SaveRec>()
    private var nextSaveId = 1L

    fun newSave(c: ConvRec, name: String, note: String, messages: List<MsgRec>): SaveRec =
        SaveRec(nextSaveId++, c.id, name, note, messages).also { saves[it.id] = it }

    /** Appends a message to [c] and moves its times on. */
    fun addMessage(c: ConvRec, role: String, content: String): MsgRec = MsgRec(nextMsgId++, c.id, role, content).also {
        c.messages += it
        c.lastMessageAt = it.createdAt
        c.updatedAt = it.createdAt
    }

    val shop = Shop()                                              // wallet, orders, check-in (ShopRoutes.kt)
    val releases = Releases()                                      // app releases (UpdateRoutes.kt)

    init { seedWorks(this) }

    companion object {
        const val CODE_TTL_S = 300
        val CONTENT_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif",
            "m4a" to "audio/mp4",
        )
    }
}

/** A work (the app's `AppItem`) as the server keeps it. Counts are seeded ones plus real per-user ones. */
class WorkRec(val id: Long, val authorId: Long, var name: String) {
    var author = ""                                   // pen name; blank = the author's nickname
    var subtitle = ""
    var intro = ""
    var category = "剧情"
    var tags = listOf<String>()
    var coverSeed = 0
    var coverUrl = ""
    var chatBg = ""
    var mobileBg = ""
    var language = "中文"
    var gender = ""
    var detail = ""
    var persona = ""
    var plot = ""
    var memory = ""
    var greeting = ""
    var mode = "story"
    var characters = listOf<JsonObject>()
    var hero: JsonObject? = null
    var world: JsonObject? = null
    var mainline = ""
    var initState = ""
    var rules = ""
    var statusBar = ""
    var openings = listOf<String>()
    var cgs = listOf<JsonObject>()
    var regexes = listOf<JsonElement>()
    var cgStyle: JsonObject? = null
    var modelId = ""
    var anonymous = false
    var disableCssMod = false
    var discordOptIn = true
    var official = false
    var status = "published"
    var createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    // seeded figures (0 for works users make)
    var seedHeat = 0L
    var seedLikes = 0L
    var seedFavorites = 0L
    var seedRatingSum = 0L
    var seedRatingCount = 0L
    var spent = 0L
    var periodSpent = 0.0
    var avgCost = 0.0
    var avgRounds = 0L
    // real counts
    var views = 0L
    var uses = 0L
    val likedBy = LinkedHashSet<Long>()
    val favoritedBy = LinkedHashMap<Long, Long>()     // user id → when
    val ratings = HashMap<Long, Int>()                // user id → 1..10
    val comments = mutableListOf<CommentRec>()

    val likes get() = seedLikes + likedBy.size
    val favorites get() = seedFavorites + favoritedBy.size
    val ratingCount get() = seedRatingCount + ratings.size
    /** Average of all ratings to one decimal; 0 when unrated. */
    val rating: Double get() = if (ratingCount == 0L) 0.0
        else Math.round((seedRatingSum + ratings.values.sum()) * 10.0 / ratingCount) / 10.0
    /** Heat grows with views, chats started, likes, favourites and comments. */
    val heat get() = seedHeat + views + 5 * uses + 3 * likes + 5 * favorites + 2 * comments.size
}

class CommentRec(val id: Long, val userId: Long, val stars: Int, val content: String) {
    var pinned = false
    var likes = 0L
    val createdAt = System.currentTimeMillis()
}

/** A conversation (the app's `Conversation`) with its messages, oldest first. */
class ConvRec(val id: Long, val userId: Long, var title: String) {
    var appId: Long? = null
    var appName = ""
    var coverUrl = ""
    var modelId: Long? = null
    var modelName = ""
    var mode = "story"
    var persona = ""
    var systemPrompt = ""
    var memory = ""
    var bonds = ""
    var plot = ""
    var pinned = false
    var archived = false
    val messages = mutableListOf<MsgRec>()
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    var lastMessageAt = createdAt

    fun toJson(): JsonObject = obj(
        "id" to id, "appId" to appId, "appName" to appName, "coverUrl" to coverUrl, "title" to title,
        "modelId" to modelId, "modelName" to modelName, "mode" to mode, "persona" to persona,
        "systemPrompt" to systemPrompt, "memory" to memory, "bonds" to bonds, "plot" to plot, "pinned" to pinned,
        "archived" to archived, "messageCount" to messages.size, "createdAt" to createdAt, "updatedAt" to updatedAt,
        "lastMessageAt" to lastMessageAt,
    )
}

/** A message (the app's `Message`; `cost` is left out). */
class MsgRec(val id: Long, val conversationId: Long, val role: String, var content: String) {
    var speaker = ""
    var kind = "text"
    var segments = listOf<JsonObject>()
    var options = listOf<String>()
    var reasoning = ""
    var model = ""
    var tokens = 0L
    var status = "done"
    var speakers = listOf<JsonObject>()
    var createdAt = System.currentTimeMillis()

    fun toJson(): JsonObject = obj(
        "id" to id, "conversationId" to conversationId, "role" to role, "speaker" to speaker, "kind" to kind,
        "content" to content, "segments" to segments, "options" to options, "reasoning" to reasoning,
        "model" to model, "tokens" to tokens, "status" to status, "speakers" to speakers, "createdAt" to createdAt,
    )

    /** The same message, by default under the same id (save snapshots), or as [id] in [conversationId]. */
    fun copy(id: Long = this.id, conversationId: Long = this.conversationId): MsgRec = MsgRec(id, conversationId, role, content).also {
        it.speaker = speaker; it.kind = kind; it.segments = segments; it.options = options; it.reasoning = reasoning
        it.model = model; it.tokens = tokens; it.status = status; it.speakers = speakers; it.createdAt = createdAt
    }
}

/** A save slot: a snapshot of a conversation's messages up to [messageId] (the last one it holds; 0 if none). */
class SaveRec(val id: Long, val conversationId: Long, val name: String, val note: String, val messages: List<MsgRec>) {
    val messageId get() = messages.lastOrNull()?.id ?: 0L
    val createdAt = System.currentTimeMillis()

    fun toJson(): JsonObject = obj(
        "id" to id, "conversationId" to conversationId, "name" to name, "note" to note, "messageId" to messageId,
        "createdAt" to createdAt,
    )
}

/** A user's chat agent (the app's `Agent`). */
class AgentRec(val id: Long, val userId: Long, var name: String) {
    var avatarUrl = ""
    var persona = ""
    var userCall = ""
    var gender = ""
    var greeting = ""
    var lastMessage = ""
    var lastAt = 0L
    var unread = 0

    fun toJson(): JsonObject = obj(
        "id" to id, "name" to name, "avatarUrl" to avatarUrl, "persona" to persona, "userCall" to userCall,
        "gender" to gender, "greeting" to greeting, "lastMessage" to lastMessage, "lastAt" to lastAt, "unread" to unread,
    )
}
