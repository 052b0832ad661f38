/*
 * Wraps OkHttp for the app's server calls. It sends JSON requests carrying the session's bearer
 * token and can download raw bytes. It reads a chat reply as a text/event-stream that can be
 * stopped mid-way, and keeps long-lived event feeds per slot, trying WebSocket first and SSE
 * after. A 401 on an authenticated request first probes the known nodes with the same token and
 * retries once. Chat streaming shares activeStream and streamCanceled, and the event feeds share
 * three maps keyed by slot. The stop methods set their flag before cancelling, so the reader
 * treats the resulting IOException as an expected end.
 */
package com.dalrivo.shuiyue.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 网络层。
 *
 * 流式接口(text/event-stream)按行从响应流里读取，攒够一帧就交出去。
 */
class ApiClient(private val session: SessionStore) {
    /**
     * Public because the public inline get/post/patch/delete helpers use it, and public inline
     * functions cannot reference private members. isLenient also accepts loosely formatted JSON
     * such as unquoted strings.
     */
    val json = Json {
        ignoreUnknownKeys = true   // 接口多给的字段，模型里没有也不报错
        isLenient = true
        coerceInputValues = true   // 字段为 null 时用默认值，不直接崩
        explicitNulls = false      // 发出去的请求里不带空字段
    }

    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Used for plain requests, the recovery probes and WebSocket connections. Only streamClient
     * drops the read timeout, so a silent server fails a normal request after 60 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // 流式长连接不设读取超时
    private val streamClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // 当前正在读的流：停止时靠它截流，[streamCanceled] 用来判断是不是我们刻意停的
    @Volatile private var activeStream: Call? = null
    /**
     * Reset to false by each streamChat and set to true by stopStream. It is volatile because
     * stopStream runs on another thread than the IO reader that checks it on every line.
     */
    @Volatile private var streamCanceled = false

    // 长连接事件流：按 slot 各管各的
    private val eventStreams = ConcurrentHashMap<String, Call>()
    /**
     * Per-slot stop flag. streamEvents sets it to false on entry and stopEvents sets it to true.
     * It is checked between reconnects, on every line, and before reporting an IOException.
     */
    private val eventCancelled = ConcurrentHashMap<String, Boolean>()

    // 按 slot 记录的 WebSocket 连接
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    // runWebSocket 在当前地址之后依次尝试的备用地址
    private val WS_FALLBACK_HOSTS = listOf(
        "", "",
    )

    // 图片地址统一交给 [ImageHost] 拼
    fun imageUrl(path: String) = ImageHost.of(path)

    // 相对路径拼到当前服务地址后面；绝对地址原样返回
    fun absoluteUrl(path: String): String {
        // A blank path yields an empty string, not the base URL.
        if (path.isBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val base = session.baseUrl.trimEnd(*charArrayOf())
        return if (path.startsWith("/")) "$base$path" else "$base/$path"
    }

    suspend fun request(
        method: String,
        path: String,
        body: JsonObject? = null,
        auth: Boolean = true,
        allowRecover: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        // The URL is rebuilt from session.baseUrl on each call, so a base switched by
        // recoverSession takes effect on the retry.
        val builder = Request.Builder().url(absoluteUrl(path)).header("Accept", "application/json")
        if (auth && session.token.isNotBlank()) builder.header("Authorization", "Bearer ${session.token}")

        // GET and DELETE send no body. Every other method sends the given body, or "{}" when it is
        // null.
        when (method.uppercase()) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> {
                val data = (body ?: JsonObject(emptyMap())).toString()
                builder.method(method.uppercase(), data.toRequestBody(mediaType))
            }
        }

        try {
            // The whole body is read before the status check so error fields can be taken from it.
            // use() closes the response on every path.
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val parsed = parseObject(text)
                if (!response.isSuccessful) {
                    when {
                        // Only authenticated requests get 401 handling. An unauthenticated 401
                        // goes to the generic error branch.
                        response.code == 401 && auth -> {
                            // 先别急着踢到登录页，用当前 token 向各节点探一次；探通了就换节点续上
                            if (allowRecover && recoverSession()) {
                                // The retry passes allowRecover=false, so a second 401 clears auth
                                // instead of recursing.
                                return@withContext request(method, path, body, auth, allowRecover = false)
                            }
                            // When recovery fails, the credentials are dropped and an empty object
                            // is returned rather than thrown. The typed helpers then decode an
                            // empty object.
                            session.clearAuth()
                            return@withContext JsonObject(emptyMap())
                        }
                        else -> {
                            // The message is the "message" field if present, then the "error"
                            // field, then the status code text.
                            val error = parsed?.get("error")?.jsonPrimitive?.contentOrNull
                            val message = parsed?.get("message")?.jsonPrimitive?.contentOrNull
                                ?: error ?: "${response.code})"
                            throw ApiException(message, response.code, error.orEmpty(), parsed)
                        }
                    }
                }
                parsed ?: JsonObject(emptyMap())
            }
        } catch (error: ApiException) {
            // ApiException passes through unchanged. Only transport IOExceptions are wrapped
            // below.
            throw error
        } catch (error: IOException) {
            throw ApiException(error.message ?: "请检查服务器地址")
        }
    }

    // 当前节点返回 401 时，用当前 token 逐个探测各节点的 me 接口，探通就把基地址切过去。
    private suspend fun recoverSession(): Boolean {
        // The token is read once so every probe uses the same one.
        val token = session.token
        if (token.isBlank()) return false
        // The selected node comes first, then all known nodes. distinct() keeps the first
        // occurrence, so the selected node is probed first and no node is probed twice.
        val candidates = buildList {
            add(session.selectedNode.url)
            session.nodes.value.forEach { add(it.url) }
        }
        val distinct = candidates.map { it.trimEnd(*charArrayOf()) }.distinct()
        for (base in distinct) {
            // Any exception from a probe, such as a bad URL or a network error, counts as failure
            // and the next candidate is tried.
            val ok = runCatching {
                val req = Request.Builder().url("$base/api/auth/me")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $token")
                    .get().build()
                client.newCall(req).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) {
                // A failure from the setter is swallowed and true is still returned. The retry
                // then uses whatever baseUrl holds.
                runCatching { session.baseUrl = base }
                return true
            }
        }
        return false
    }

    // 空文本当成空对象；解析失败或不是对象时返回 null
    internal fun parseObject(text: String): JsonObject? {
        // A blank body becomes an empty object, so empty 2xx replies succeed. Invalid JSON, arrays
        // and primitives all give null.
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    }

    suspend inline fun <reified T> get(path: String, auth: Boolean = true): T =
        json.decodeFromJsonElement(request("GET", path, auth = auth))

    suspend inline fun <reified T> post(
        path: String,
        body: JsonObject = JsonObject(emptyMap()),
        auth: Boolean = true,
    ): T = json.decodeFromJsonElement(request("POST", path, body, auth))

    /** 用指定 token 发 POST，不走当前会话的 token。 */
    suspend fun postWithToken(
        path: String,
        token: String,
        body: JsonObject = JsonObject(emptyMap()),
    ): JsonObject = withContext(Dispatchers.IO) {
        // Unlike request, there is no Accept header and no 401 recovery, and the given token is
        // sent even when it is blank.
        val request = Request.Builder().url(absoluteUrl(path))
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(mediaType))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val parsed = parseObject(response.body?.string().orEmpty())
                if (!response.isSuccessful) {
                    val message = parsed?.get("message")?.jsonPrimitive?.contentOrNull
                        ?: "${response.code})"
                    // Only the "message" field is used. The error code and parsed body are not
                    // attached, unlike in request.
                    throw ApiException(message, response.code)
                }
                parsed ?: JsonObject(emptyMap())
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            throw ApiException(error.message ?: "请检查服务器地址")
        }
    }

    suspend inline fun <reified T> patch(path: String, body: JsonObject, auth: Boolean = true): T =
        json.decodeFromJsonElement(request("PATCH", path, body, auth))

    suspend inline fun <reified T> delete(path: String, auth: Boolean = true): T =
        json.decodeFromJsonElement(request("DELETE", path, auth = auth))

    /** 下载二进制，按需带 token，返回原始字节。 */
    suspend fun getBytes(path: String, auth: Boolean = true): ByteArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(absoluteUrl(path)).get()
        if (auth && session.token.isNotBlank()) builder.header("Authorization", "Bearer ${session.token}")
        try {
            client.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("${resp.code})", resp.code)
                // A missing body yields an empty array.
                resp.body?.bytes() ?: ByteArray(0)
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            throw ApiException(error.message.orEmpty())
        }
    }

    // ========== 流式：text/event-stream 分块输出 ==========

    /**
     * 发起流式请求，逐帧回调解析后的事件。[onEvent] 在调用线程（IO）上执行，
     * UI 层需自行切回主线程。
     *
     * 分块在行中间断开是常态，所以用 [StringBuilder] 把 data 攒起来，
     * 收到空行才当成一个完整事件交出去。
     */
    suspend fun streamChat(
        path: String,
        payload: JsonObject,
        onEvent: (JsonObject) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Clearing the flag first stops an earlier stopStream from aborting this new stream.
        streamCanceled = false
        val builder = Request.Builder().url(absoluteUrl(path))
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json; charset=utf-8")
        if (session.token.isNotBlank()) builder.header("Authorization", "Bearer ${session.token}")

        val request = builder
            .post(payload.toString().toRequestBody(mediaType))
            .build()

        val call = streamClient.newCall(request)
        // Only one chat stream is tracked. A concurrent call replaces activeStream, so stopStream
        // then cancels only the newest.
        activeStream = call

        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val text = response.body?.string().orEmpty()
                    val parsed = parseObject(text)
                    val message = parsed?.get("message")?.jsonPrimitive?.contentOrNull
                        ?: "${response.code})"
                    throw ApiException(message, response.code)
                }
                val source = response.body?.source()
                    ?: throw ApiException("服务器没有返回内容")
                val buffer = StringBuilder()

                while (!source.exhausted()) {
                    // ensureActive lets coroutine cancellation end the read between lines. The
                    // streamCanceled check does the same for stopStream.
                    coroutineContext.ensureActive()
                    if (streamCanceled) break
                    // readUtf8Line returns null at end of input.
                    val line = source.readUtf8Line() ?: break
                    when {
                        // Example: "data: {\"a\":", then "data: 1}", then "" gives the buffer
                        // "{\"a\":\n1}", delivered as one object. Lines that are neither blank nor
                        // data: are ignored, and a frame that does not parse to an object is
                        // dropped.
                        line.isEmpty() -> {        // 空行收束一帧
                            if (buffer.isNotEmpty()) {
                                parseObject(buffer.toString())?.let(onEvent)
                                buffer.clear()
                            }
                        }
                        line.startsWith("data:") -> {
                            if (buffer.isNotEmpty()) buffer.append('\n')
                            buffer.append(line.removePrefix("data:").trim())
                        }
                        // event: 行用不到
                    }
                }
                // 流关闭却没给空行时，把剩下的这一帧也吐出去，否则最后一段文字会被吞
                if (buffer.isNotEmpty() && !streamCanceled) {
                    parseObject(buffer.toString())?.let(onEvent)
                }
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            // 停止生成会主动截流，这里报错是预期中的，不能当成故障往上抛
            if (!streamCanceled && !call.isCanceled()) throw ApiException(error.message.orEmpty())
        } finally {
            // The identity check keeps an older call's cleanup from clearing a newer stream's
            // registration.
            if (activeStream === call) activeStream = null
        }
    }

    /** 停止当前正在读的流；读取方会在下一帧之前自行退出。 */
    fun stopStream() {
        // The flag goes up before cancel() so the reader's IOException is read as a deliberate
        // stop and not rethrown.
        streamCanceled = true
        activeStream?.cancel()
        activeStream = null
    }

    /**
     * 长连接事件流。
     * 服务端断开不算错，由调用方决定是否重连；[stopEvents] 则安静收场。
     *
     * [path] 是 SSE 路径；[wsPath] 给了就先试 WebSocket 通道，连不上再回落 SSE。
     */
    suspend fun streamEvents(
        path: String,
        slot: String = "",
        wsPath: String? = null,
        onEvent: (JsonObject) -> Unit,
    ) = withContext(Dispatchers.IO) {
        eventCancelled[slot] = false

        // The WebSocket path is tried only with a token, because the token travels in the query
        // string.
        if (!wsPath.isNullOrBlank() && session.token.isNotBlank()) {
            // 先试 WebSocket：连通过就隔一会儿再连，一个地址都连不上就回落到 SSE
            while (true) {
                // true means a socket opened and later closed. The loop waits 1.5 s and reconnects
                // for as long as sockets keep opening. It leaves only when stopped or when no
                // candidate opens, and then falls through to SSE.
                val connected = runWebSocket(wsPath, slot, onEvent)
                if (eventCancelled[slot] == true) return@withContext
                if (!connected) break
                delay(1500)
                if (eventCancelled[slot] == true) return@withContext
            }
        }

        // The SSE fallback runs once. If the server ends the stream, the method returns normally
        // and reconnecting is left to the caller.
        val builder = Request.Builder().url(absoluteUrl(path)).header("Accept", "text/event-stream")
        if (session.token.isNotBlank()) builder.header("Authorization", "Bearer ${session.token}")
        val request = builder.get().build()

        val call = streamClient.newCall(request)
        // Registered so stopEvents can cancel it. A second call on the same slot overwrites the
        // entry.
        eventStreams[slot] = call

        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw ApiException("${response.code})", response.code)
                val source = response.body?.source() ?: throw ApiException("服务器没有返回内容")
                val buffer = StringBuilder()
                while (!source.exhausted()) {
                    coroutineContext.ensureActive()
                    if (eventCancelled[slot] == true) break
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.isEmpty() -> if (buffer.isNotEmpty()) {
                            parseObject(buffer.toString())?.let(onEvent)
                            buffer.clear()
                        }
                        // ": ping" 注释帧会被忽略
                        line.startsWith("data:") -> {
                            if (buffer.isNotEmpty()) buffer.append('\n')
                            buffer.append(line.removePrefix("data:").trim())
                        }
                    }
                }
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            if (eventCancelled[slot] != true && !call.isCanceled()) throw ApiException(error.message.orEmpty())
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this call.
            eventStreams.remove(slot, call)
        }
    }

    // 依次用当前地址和备用地址试 WebSocket，任一连通并跑完就算成功
    private suspend fun runWebSocket(wsPath: String, slot: String, onEvent: (JsonObject) -> Unit): Boolean {
        // The current base comes first, then the fallback hosts, with duplicates removed.
        val candidates = (listOf(session.baseUrl.trimEnd(*charArrayOf())) + WS_FALLBACK_HOSTS).distinct()
        for (base in candidates) {
            val result = runWebSocketOn(base, wsPath, slot, onEvent)
            // The first candidate that opens ends the search. Once the slot is stopped, no further
            // candidates are tried.
            if (result == 1) return true          // 连通并一路跑完才算走通
            if (eventCancelled[slot] == true) return false
        }
        return false
    }

    /** @return 1=连通并跑完；0=没连上。 */
    private suspend fun runWebSocketOn(base: String, wsPath: String, slot: String, onEvent: (JsonObject) -> Unit): Int {
        // 把 http(s):// 前缀换掉；前缀不对的地址不试
        val wsBase = when {
            base.startsWith("https://") -> "" + base.removePrefix("https://")
            base.startsWith("http://") -> "" + base.removePrefix("http://")
            else -> base
        }
        if (!wsBase.startsWith("") && !wsBase.startsWith("")) return 0
        // "/ws" gets "?token=…", while "/ws?x=1" gets "&token=…". The token is URL-encoded.
        val sep = if ('?' in wsPath) "&" else "?"
        val url = try { "$wsBase$wsPath${sep}token=${URLEncoder.encode(session.token, "UTF-8")}" } catch (_: Exception) { return 0 }

        // connected takes its first completion only: true on open, false on failure. done
        // completes on failure or close.
        val connected = CompletableDeferred<Boolean>()
        val done = CompletableDeferred<Unit>()

        // An unparsable URL makes the builder throw, which counts as not connected.
        val request = try { Request.Builder().url(url).header("Sec-WebSocket-Protocol", "").build() } catch (_: IllegalArgumentException) { return 0 }
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { connected.complete(true) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val data = text.trim()
                // Keep-alive text frames are skipped and an optional "data:" prefix is stripped.
                // Payloads that are not objects are dropped.
                if (data.isBlank() || data == "ping" || data == "pong") return
                val parsed = parseObject(if (data.startsWith("data:")) data.removePrefix("data:").trim() else data) ?: return
                onEvent(parsed)
            }
            // A failure after opening also ends the run. connected is already true, so the attempt
            // still returns 1.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected.complete(false)
                done.complete(Unit)
                sockets.remove(slot, webSocket)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with a normal close lets onClosed follow and
                // complete done.
                try { webSocket.close(1000, null) } catch (_: Exception) {}
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.complete(Unit)
                sockets.remove(slot, webSocket)
            }
        }

        val webSocket = client.newWebSocket(request, listener)
        sockets[slot] = webSocket
        try {
            // The wait for open is at most 6000 ms, and a timeout or failure returns 0. After
            // opening, the method suspends until close or failure with no time limit.
            if (withTimeoutOrNull(6000) { connected.await() } == true) {
                done.await()
                return 1
            }
            return 0
        } finally {
            // This also runs on coroutine cancellation. The slot's entry is removed, but the
            // socket is closed only if that entry was this socket.
            if (sockets.remove(slot) === webSocket) runCatching { webSocket.close(1000, "") }
        }
    }

    fun stopEvents(slot: String = "") {
        // The flag is set first so the reader loops and the reconnect loop exit quietly. Then the
        // SSE call is cancelled and any socket is closed, which completes the waiting run once the
        // close finishes.
        eventCancelled[slot] = true
        eventStreams[slot]?.cancel()
        eventStreams.remove(slot)
        sockets.remove(slot)?.let { runCatching { it.close(1000, "") } }
    }

    fun authHeaderJson(): JsonObject = buildJsonObject {}
}
