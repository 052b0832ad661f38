/*
 * Sends JSON requests to admin endpoints under the session's base URL and returns each reply as a
 * JsonObject. Every public call runs on the IO dispatcher and goes through raw, which builds the
 * URL and request, attaches the bearer token when asked, parses the reply, and turns failures into
 * ApiException. The token and admin name live in private preferences: login writes them, while
 * logout, clear and any 401 reply wipe them. Requests made after a 401 therefore carry no
 * Authorization header until the next login.
 */
package com.dalrivo.shuiyue.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Admin HTTP client. Token and name persist in the private "dalrivo.admin" preferences;
 * SessionStore supplies only the base URL.
 */
class AdminApi(private val session: SessionStore, context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("dalrivo.admin", Context.MODE_PRIVATE)
  val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
  private val mediaType = "application/json; charset=utf-8".toMediaType()
  private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(180, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  /**
   * Uses commit, which writes synchronously, so the token is stored before login returns. The name
   * uses the asynchronous apply.
   */
  var token: String
    get() = prefs.getString("token", "") ?: ""
    set(value) { prefs.edit().putString("token", value).commit() }
  var adminName: String
    get() = prefs.getString("name", "") ?: ""
    set(value) { prefs.edit().putString("name", value).apply() }
  /**
   * Clearing stores an empty string, so any blank value counts as logged out.
   */
  val isLoggedIn: Boolean get() = token.isNotBlank()

  fun clear() { token = ""; adminName = "" }

  private fun url(path: String): String {
    val base = session.baseUrl.trimEnd('/')
    if (path.startsWith("http")) return path
    val p = if (path.startsWith("/")) path else "/$path"
    return base + p
  }

  suspend fun login(username: String, password: String): JsonObject = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
      put("username", username)
      put("password", password)
    }
    // auth = false keeps any stale stored token off the login request.
    val result = raw("POST", "/api/admin/login", body, auth = false)
    val resultToken = result.str("token")
    // Throws before touching stored state, so a reply without a token leaves the previous token
    // and name in place.
    if (resultToken.isBlank()) throw ApiException("登录失败：服务器没有返回令牌")
    token = resultToken
    adminName = username
    result
  }

  suspend fun logout() = withContext(Dispatchers.IO) {
    // Runs while the token is still set so the server can see it. Any failure is swallowed, so
    // local credentials are cleared whatever the server does.
    try { raw("POST", "/api/auth/logout", JsonObject(emptyMap()), auth = true) } catch (_: Throwable) {}
    clear()
    Unit
  }

  suspend fun call(method: String, path: String, body: JsonObject? = null): JsonObject =
    withContext(Dispatchers.IO) { raw(method, path, body, auth = true) }

  suspend fun get(path: String): JsonObject = call("GET", path, null)
  suspend fun getObject(path: String): JsonObject = get(path)
  suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject = call("POST", path, body)
  suspend fun patch(path: String, body: JsonObject?): JsonObject = call("PATCH", path, body)
  suspend fun delete(path: String): JsonObject = call("DELETE", path, null)
  suspend fun postObject(path: String, body: JsonObject): JsonObject = post(path, body)
  /**
   * Each map value becomes a JSON string primitive.
   */
  suspend fun postObject(path: String, body: Map<String, String>): JsonObject = post(path, JsonObject(body.mapValues { JsonPrimitive(it.value) }))
  suspend fun putObject(path: String, body: JsonObject): JsonObject = call("PUT", path, body)
  suspend fun patchObject(path: String, body: JsonObject): JsonObject = patch(path, body)
  suspend fun deleteObject(path: String): JsonObject = delete(path)

  private fun raw(method: String, path: String, body: JsonObject?, auth: Boolean = true): JsonObject {
    val builder = Request.Builder().url(url(path)).header("Accept", "application/json")
    if (auth && token.isNotBlank()) builder.header("Authorization", "Bearer $token")
    // GET and DELETE send no body. Every other method sends the given body, or "{}" when it is
    // null.
    when (method.uppercase()) {
      "GET" -> builder.get()
      "DELETE" -> builder.delete()
      else -> builder.method(method.uppercase(), (body ?: JsonObject(emptyMap())).toString().toRequestBody(mediaType))
    }
    return try {
      client.newCall(builder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // A blank or unparseable body gives a null root instead of an exception, so the status
        // check below still runs.
        val root = runCatching { if (text.isBlank()) null else json.parseToJsonElement(text) }.getOrElse { null }
        if (!response.isSuccessful) {
          // A 401 wipes both token and name, which makes isLoggedIn false.
          if (response.code == 401) clear()
          // Prefers "message", then "error", and falls back to a text with the status code.
          val msg = ((root as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
            ?: ((root as? JsonObject)?.get("error") as? JsonPrimitive)?.contentOrNull
            ?: "请求失败 (${response.code})"
          throw ApiException(msg, response.code)
        }
        // A successful reply that is blank or not a JSON object, such as an array, yields an empty
        // object.
        root as? JsonObject ?: JsonObject(emptyMap())
      }
    } catch (e: ApiException) {
      // Server errors pass through unchanged; only transport failures are wrapped below
      throw e
    } catch (e: IOException) {
      // Transport errors carry no status code.
      throw ApiException("网络连接失败：" + (e.message ?: "请检查节点"))
    }
  }

  suspend fun uploadBase64(path: String, bytes: ByteArray, fileName: String): JsonObject = withContext(Dispatchers.IO) {
    // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    val body = buildJsonObject {
      put("filename", fileName)
      put("data", base64)
    }
    raw("POST", path, body, auth = true)
  }
  suspend fun uploadRelease(bytes: ByteArray, fileName: String): JsonObject = uploadBase64("/api/admin/releases/upload", bytes, fileName)
  suspend fun uploadRoomAvatar(bytes: ByteArray, fileName: String): JsonObject = uploadBase64("/api/admin/chat-rooms/upload", bytes, fileName)
}
