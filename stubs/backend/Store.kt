// Stand-in for the app's backend, written for development and tests (not the real server).
// In-memory state. Request handlers run under this object's lock (see Backend.dispatch).
package backend

import java.security.MessageDigest
import java.security.SecureRandom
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
    var avatarColor = "#6d8cff"
    var points = 0L
    var lat: Double? = null
    var lng: Double? = null
    val createdAt = System.currentTimeMillis()
    var lastLoginAt = 0L
    val uid get() = (100000 + id).toString()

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

    companion object {
        const val CODE_TTL_S = 300
        val CONTENT_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif",
        )
    }
}
