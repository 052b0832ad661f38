// Stand-in for the app's backend, written for development and tests (not the real server).
// Run: java backend.BackendKt [--port N] [--admin USERNAME]; point the app's custom node at http://localhost:N.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The in-memory backend. [adminUser] names the user who registers with role "admin". */
class Backend(adminUser: String = "") {
    val store = Store(adminUser)
    private val router = Router().also { authRoutes(it); siteRoutes(it); appRoutes(it); conversationRoutes(it); chatRoutes(it); characterRoutes(it); socialRoutes(it); profileRoutes(it); agentRoutes(it); myAppRoutes(it); shopRoutes(it); matchRoutes(it); updateRoutes(it); chatRoomRoutes(it); dmRoutes(it); adminRoutes(it); adminSystemRoutes(it); adminReleaseRoutes(it); adminUserRoutes(it); adminModerationRoutes(it); adminModelRoutes(it) }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var port = 0
        private set

    /** This server as the app should reach it (a host name, not an IP). */
    val baseUrl get() = "http://localhost:$port"

    /** Binds 127.0.0.1 on [port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { dispatch(it) }
        s.start()
        server = s
        executor = pool
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- for tests and the person running it ----

    /** The last email code made for [email] and not used yet. */
    fun lastEmailCode(email: String): String? = synchronized(store) { store.lastEmailCode(email) }

    /** Sets a user's status ("active" | "banned" | "disabled"); banning also ends their sessions. */
    fun setStatus(username: String, status: String, reason: String = "") = synchronized(store) {
        val u = store.byName(username) ?: error("no user $username")
        u.status = status
        u.banReason = reason
        u.bannedAt = if (status == "banned") System.currentTimeMillis() else 0L
        if (status != "active") store.revokeAll(u)
    }

    /** Sets (and turns on) the security question asked after the password at login. */
    fun setSecurityQuestion(username: String, question: String, answer: String) = synchronized(store) {
        val u = store.byName(username) ?: error("no user $username")
        u.securityQuestion = question
        store.setSecurityAnswer(u, answer)
        u.securityEnabled = true
    }

    /** Appeals received, oldest first. */
    fun appeals(): List<JsonObject> = synchronized(store) { store.appeals.toList() }

    private fun dispatch(ex: HttpExchange) {
        try {
            val reply = try {
                val method = ex.requestMethod.uppercase()
                val path = ex.requestURI.path
                val (handler, params) = router.find(method, path)
                    ?: throw ApiError(404, "not_found", "接口不存在：$method $path")
                val body = readBody(ex, method)
                // Handlers run one at a time under the store lock.
                when (val out = synchronized(store) { handler(Req(this, ex, params, body)) }) {
                    is Stream -> { stream(ex, out); return }
                    is Reply -> out
                    else -> jsonReply(200, out as JsonObject)
                }
            } catch (e: ApiError) {
                jsonReply(e.status, e.body())
            } catch (e: Exception) {
                e.printStackTrace()
                jsonReply(500, obj("error" to "server_error", "message" to (e.message ?: "服务器错误")))
            }
            ex.responseHeaders.set("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
        } finally {
            ex.close()
        }
    }

    /** Sends [s] as `text/event-stream` (chunked); a client that hangs up just ends it. */
    private fun stream(ex: HttpExchange, s: Stream) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        try {
            s.body(Sse(ex.responseBody))
        } catch (_: IOException) {
        }
    }

    private fun readBody(ex: HttpExchange, method: String): JsonObject {
        if (method == "GET" || method == "DELETE") return JsonObject(emptyMap())
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: throw ApiError(400, "bad_json", "请求体不是 JSON 对象")
    }

    private fun jsonReply(status: Int, body: JsonObject) =
        Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())
}

fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val backend = Backend(opt("--admin").orEmpty())
    val port = backend.start(opt("--port")?.toInt() ?: 8080)
    println("[backend] listening on http://localhost:$port (admin user: ${opt("--admin") ?: "none"})")
    Thread.currentThread().join()
}
