// Stand-in for the app's backend, written for development and tests (not the real server).
// Routing, request and reply plumbing shared by every endpoint group.
package backend

import com.sun.net.httpserver.HttpExchange
import java.io.OutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** An error answer: `{"error": code, "message": message, …extra}` with [status]. */
class ApiError(val status: Int, val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) :
    Exception(message) {
    fun body(): JsonObject = obj(extra.toList() + listOf("error" to code, "message" to message))
}

/** A non-JSON answer (files). */
class Reply(val status: Int, val contentType: String, val bytes: ByteArray)

/** A streamed answer (`text/event-stream`): [body] runs after the headers, outside the store lock. */
class Stream(val body: (Sse) -> Unit)

/** Sends SSE frames: `data: {json}` and a blank line, flushed at once. Throws IOException once the client is gone. */
class Sse(private val out: OutputStream) {
    fun send(frame: JsonObject) {
        out.write("data: $frame\n\n".toByteArray())
        out.flush()
    }
}

/** One request: path parameters, the parsed JSON body and the backend it reached. */
class Req(val backend: Backend, val exchange: HttpExchange, val params: Map<String, String>, val body: JsonObject) {
    val store: Store get() = backend.store

    fun param(name: String): String = params.getValue(name)

    /** Body value as text ("" when absent or not a primitive). */
    fun str(key: String): String = ((body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: "").trim()
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun dbl(key: String): Double? = (body[key] as? JsonPrimitive)?.doubleOrNull

    fun bearer(): String =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()

    /** The signed-in user; 401 for a missing or unknown token. */
    fun user(): UserRec = store.userByToken(bearer()) ?: throw ApiError(401, "unauthorized", "请先登录")

    /** Who is calling, for steps that come before a token exists (the security question). */
    fun clientKey(): String = exchange.remoteAddress.address.hostAddress
}

/** A handler answers a JsonObject (sent as 200 JSON), a [Reply] or a [Stream]. */
typealias Handler = (Req) -> Any

/** Method + path pattern → handler. `{name}` in a pattern matches one path segment. */
class Router {
    private class Route(val method: String, val parts: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)
    fun patch(pattern: String, handler: Handler) = add("PATCH", pattern, handler)
    fun put(pattern: String, handler: Handler) = add("PUT", pattern, handler)
    fun delete(pattern: String, handler: Handler) = add("DELETE", pattern, handler)

    private fun add(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun find(method: String, path: String): Pair<Handler, Map<String, String>>? {
        val parts = path.trim('/').split('/')
        for (r in routes) {
            if (r.method != method || r.parts.size != parts.size) continue
            val params = HashMap<String, String>()
            val ok = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{") && p.endsWith("}")) { params[p.substring(1, p.length - 1)] = parts[i]; true }
                else p == parts[i]
            }
            if (ok) return r.handler to params
        }
        return null
    }
}

/** Builds a JSON object from plain Kotlin values (String, Number, Boolean, null, List, Map, JsonElement). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = obj(pairs.toList())

fun obj(pairs: List<Pair<String, Any?>>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

/** [key]'s value as text; "" when it is absent or not a plain value. */
internal fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.content.orEmpty()

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}
