/*
 * Turns app-level operations into HTTP calls on ApiClient and decodes each reply with api.json
 * into a typed response, or returns the raw JsonObject. Request bodies are built with the
 * kotlinx.serialization JSON builders, and query strings are assembled by hand, with free text
 * escaped through enc. After some calls the decoded result is also written to SessionStore:
 * login-type calls store a token and user, profile calls replace the stored user, and refreshNodes
 * stores the node list. Streaming calls hand a callback to api.streamChat or api.streamEvents and
 * have matching stop methods. Nothing else is held between calls.
 */
package com.dalrivo.shuiyue.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.putJsonArray

class Repository(
    val session: SessionStore,
    val api: ApiClient,
) {
    /**
     * Form-encodes a query value as UTF-8, so spaces become "+" and reserved characters are
     * percent-escaped; for example enc("a b&c") gives "a+b%26c". Every caller passes the result
     * into a URL built by hand.
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /**
     * Sent with auth false, and the whole reply is decoded as SiteInfo.
     */
    suspend fun site(): SiteInfo =
        api.request("GET", "/api/site", null, false).let { api.json.decodeFromJsonElement<SiteInfo>(it) }

    /**
     * The reply is decoded as NodesResponse and only its nodes list is returned, so any other
     * fields in that wrapper are dropped here.
     */
    suspend fun nodes(): List<NodeConfig> =
        api.request("GET", "/api/nodes", null, false).let { api.json.decodeFromJsonElement<NodesResponse>(it) }.nodes

    /**
     * Same request as nodes(), but with a write to the session added on top.
     */
    suspend fun refreshNodes(): List<NodeConfig> {
        val nodes = nodes()
        // Saves only when the server returns nodes, so an empty list keeps the stored ones. Stored
        // copies keep the server's enabled flags, the same ones the caller gets.
        if (nodes.isNotEmpty()) session.saveNodes(nodes)
        return nodes
    }

    /**
     * The captcha object is optional and is sent only when it is non-null, nested as it is under
     * the "captcha" key.
     */
    suspend fun login(username: String, password: String, captcha: JsonObject? = null): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/login", buildJsonObject {
            put("username", username)
            put("password", password)
            captcha?.let { put("captcha", it) }
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // A token is stored only if the reply does not set needSecurity and the token is
        // non-blank. A reply that needs security, or has no token, is returned without touching
        // the session. securityVerify stores on a non-blank token alone and does not check
        // needSecurity.
        if (!response.needSecurity && response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    /**
     * Each (name, data) pair becomes an object with filename and data keys inside the images
     * array. An empty list still sends "images": []. The server's reply object is returned
     * undecoded.
     */
    suspend fun submitAppeal(ticket: String, reason: String, images: List<Pair<String, String>>): JsonObject =
        api.request("POST", "/api/appeals", buildJsonObject {
            put("ticket", ticket)
            put("reason", reason)
            put("images", buildJsonArray {
                images.forEach { (name, data) ->
                    add(buildJsonObject {
                        put("filename", name)
                        put("data", data)
                    })
                }
            })
        }, false)

    /**
     * Unlike login, this request is sent with auth true. A token in the reply is stored together
     * with the reply's user.
     */
    suspend fun securityVerify(answer: String): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/security-verify", buildJsonObject { put("answer", answer) }, true)
            .let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    // ---- 邮箱验证码 / 忘记密码 ----

    suspend fun authConfig(): AuthConfig =
        api.request("GET", "/api/auth/config", null, false).let { api.json.decodeFromJsonElement<AuthConfig>(it) }

    /** 发送邮箱验证码。 */
    suspend fun sendEmailCode(email: String, purpose: String, captcha: JsonObject? = null): EmailCodeResponse =
        api.request("POST", "/api/auth/email-code", buildJsonObject {
            // Both fields are always sent, even when blank; the purpose string goes through
            // unchanged.
            put("email", email); put("purpose", purpose)
            captcha?.let { put("captcha", it) }
        }, false).let { api.json.decodeFromJsonElement<EmailCodeResponse>(it) }

    /** 邮箱验证码登录。 */
    suspend fun emailLogin(email: String, code: String): AuthResponse {
        // Sent with auth false; only the email and code make up the body.
        val response: AuthResponse = api.request("POST", "/api/auth/email-login", buildJsonObject {
            put("email", email); put("code", code)
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // The session is written only when the reply carries a non-blank token. Otherwise the
        // response is returned for the caller to inspect.
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    /** 忘记密码：邮箱 + 验证码 + 新密码；返回令牌时直接登录。 */
    suspend fun resetPassword(email: String, code: String, newPassword: String): AuthResponse {
        // The new password is sent in the body along with the email and code.
        val response: AuthResponse = api.request("POST", "/api/auth/password-reset", buildJsonObject {
            put("email", email); put("code", code); put("newPassword", newPassword)
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // If the reset reply includes a token, the user is signed in right away. If not, the
        // session stays as it was.
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }


    /**
     * Email, code and nickname are always sent. A non-blank token in the reply is stored like the
     * other sign-in calls.
     */
    suspend fun emailRegister(email: String, code: String, nickname: String): AuthResponse {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            put("nickname", nickname)
        }
        val raw = api.request("POST", "/api/auth/email-register", body, auth = false)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }

    /**
     * Gender defaults to "secret". Code is always sent, even as an empty string. Invite and
     * captcha are added only when present.
     */
    suspend fun register(
        username: String,
        password: String,
        nickname: String,
        email: String,
        gender: String = "secret",
        code: String = "",
        invite: String = "",
        captcha: JsonObject? = null,
    ): AuthResponse {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            put("nickname", nickname)
            put("email", email)
            put("gender", gender)
            put("code", code)
            // The blank check runs on the raw value, and only then is it trimmed and upper-cased.
            // For example, " ab12 " is sent as "AB12", while "   " leaves the key out.
            if (invite.isNotBlank()) put("invite", invite.trim().uppercase())
            if (captcha != null) put("captcha", captcha)
        }
        val raw = api.request("POST", "/api/auth/register", body, auth = false)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }

    /**
     * Sent with auth true; the reply is decoded straight into InviteInfo.
     */
    suspend fun invite(): InviteInfo {
        val raw = api.request("GET", "/api/invite", null, auth = true)
        return api.json.decodeFromJsonElement(InviteInfo.serializer(), raw)
    }

    /**
     * Returns null when the reply has no user. The stored user is then left in place rather than
     * cleared.
     */
    suspend fun me(): User? {
        val raw = api.request("GET", "/api/auth/me", null, auth = true)
        val u = api.json.decodeFromJsonElement(UserResponse.serializer(), raw)
        u.user?.let { session.updateUser(it) }
        return u.user
    }

    /**
     * Only clears local session state; no request is made. logoutRemote is the separate network
     * half.
     */
    fun clearAuthLocal() {
        session.clearAuth()
    }

    /**
     * A blank token returns at once without any request.
     */
    suspend fun logoutRemote(token: String) {
        if (token.isBlank()) return
        // runCatching throws away any failure from the request, so the caller never learns whether
        // the server accepted the logout.
        runCatching {
            api.postWithToken("/api/auth/logout", token)
        }
    }

    /**
     * Every parameter defaults to null. Only the non-null ones go into the PATCH body, so a call
     * with no arguments sends {}.
     */
    suspend fun updateProfile(
        nickname: String? = null,
        email: String? = null,
        avatarColor: String? = null,
        gender: String? = null,
        securityQuestion: String? = null,
        securityAnswer: String? = null,
        securityEnabled: Boolean? = null,
    ): User? {
        // Each key is added only for a non-null argument, so fields left null are not sent at all.
        // An empty string is still sent as a value.
        val body = buildJsonObject {
            nickname?.let { put("nickname", it) }
            email?.let { put("email", it) }
            avatarColor?.let { put("avatarColor", it) }
            gender?.let { put("gender", it) }
            securityQuestion?.let { put("securityQuestion", it) }
            securityAnswer?.let { put("securityAnswer", it) }
            securityEnabled?.let { put("securityEnabled", it) }
        }
        val raw = api.request("PATCH", "/api/auth/profile", body, auth = true)
        val u = api.json.decodeFromJsonElement(UserResponse.serializer(), raw)
        u.user?.let { session.updateUser(it) }
        return u.user
    }

    /**
     * The image is sent as a base64 string inside JSON, not as multipart.
     */
    suspend fun uploadAvatar(filename: String, base64: String): String? {
        val body = buildJsonObject {
            put("filename", filename)
            put("data", base64)
        }
        val raw = api.request("POST", "/api/auth/avatar", body, auth = true)
        val out = api.json.decodeFromJsonElement(AvatarUploadResponse.serializer(), raw)
        // Blank and null URLs both count as absent here. In that case the stored user is not
        // changed.
        val url = out.url.orEmpty()
        // The update applies only if session.user.value already holds a user. It copies that user
        // with the new avatarUrl and clears avatarPending.
        if (url.isNotBlank()) {
            session.user.value?.let { session.updateUser(it.copy(avatarUrl = url, avatarPending = false)) }
        }
        // Returns the raw url field, which may be null or blank. The orEmpty value is used only
        // for the check above.
        return out.url
    }

    /**
     * A non-blank token in the reply replaces the stored token and user.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): AuthResponse {
        val body = buildJsonObject {
            put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        }
        val raw = api.request("POST", "/api/auth/password", body, auth = true)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }


  /**
   * The whole reply is decoded into ModelsResponse; auth is true.
   */
  suspend fun models(): ModelsResponse = api.json.decodeFromJsonElement(ModelsResponse.serializer(), api.request("GET", "/api/models", null, true))

  /**
   * Defaults are platform "app" and limit 8. Platform and limit go into the URL unescaped.
   */
  suspend fun recommendApps(
    platform: String = "app",
    limit: Int = 8,
    tags: Collection<String> = emptyList(),
    exclude: Collection<Long> = emptyList(),
  ): RecommendResponse {
    val q = buildString {
      // With the defaults and no tags or exclusions, the path is
      // "/api/apps/recommend?platform=app&limit=8&lang=" followed by L10n.effectiveCode().
      append("/api/apps/recommend?platform=").append(platform).append("&limit=").append(limit)
      // Tags are joined with commas first and then encoded as one value. For example, ["x","y"]
      // becomes "&tags=x%2Cy".
      if (tags.isNotEmpty()) append("&tags=").append(URLEncoder.encode(tags.joinToString(","), "UTF-8"))
      // Ids are joined as plain text with no encoding. For example, [3,7] gives "&exclude=3,7".
      if (exclude.isNotEmpty()) append("&exclude=").append(exclude.joinToString(","))
      append("&lang=").append(L10n.effectiveCode())
    }
    return api.json.decodeFromJsonElement(RecommendResponse.serializer(), api.request("GET", q, null, true))
  }

  /**
   * ranking is always escaped and sent. category and q are added only when non-blank. page and
   * size are added as numbers.
   */
  suspend fun apps(
    ranking: String = "recommend",
    category: String = "",
    q: String = "",
    page: Int = 1,
    size: Int = 12,
  ): AppsResponse {
    val params = mutableListOf<String>()
    params.add("ranking=" + enc(ranking))
    if (category.isNotBlank()) params.add("category=" + enc(category))
    if (q.isNotBlank()) params.add("q=" + enc(q))
    params.add("page=$page")
    params.add("size=$size")
    params.add("lang=" + L10n.effectiveCode())
    // With the defaults the query is "ranking=recommend&page=1&size=12&lang=" plus the L10n code.
    val query = params.joinToString("&")
    return api.json.decodeFromJsonElement(AppsResponse.serializer(), api.request("GET", "/api/apps?$query", null, true))
  }

  /**
   * Sent with auth false; the reply is decoded into CategoriesResponse.
   */
  suspend fun categories(): CategoriesResponse = api.json.decodeFromJsonElement(CategoriesResponse.serializer(), api.request("GET", "/api/apps/categories", null, false))

  /**
   * Adds the language code as the only query parameter on the detail path.
   */
  suspend fun app(id: Long): AppItem {
    val res = api.json.decodeFromJsonElement(AppResponse.serializer(), api.request("GET", "/api/apps/$id?lang=" + L10n.effectiveCode(), null, true))
    // The !! throws NullPointerException when the reply has no app, so callers see a failure
    // instead of null.
    return res.app!!
  }

  /**
   * The default of 0 means no exclusion.
   */
  suspend fun randomApp(exclude: Long = 0L): AppItem {
    // Only a positive id adds the query. For example, randomApp(42) requests
    // "/api/apps/random?exclude=42", while 0 or a negative id asks for the bare path.
    val path = "/api/apps/random" + if (exclude > 0L) "?exclude=$exclude" else ""
    val res = api.json.decodeFromJsonElement(AppResponse.serializer(), api.request("GET", path, null, true))
    return res.app!!
  }

  /**
   * Sends an empty JSON object as the body; the reply is decoded as LikeResponse.
   */
  suspend fun likeApp(id: Long): LikeResponse = api.json.decodeFromJsonElement(LikeResponse.serializer(), api.request("POST", "/api/apps/$id/like", JsonObject(emptyMap()), true))

  /**
   * Same shape as likeApp, including the LikeResponse reply type, but on the favorite path.
   */
  suspend fun favoriteApp(id: Long): LikeResponse = api.json.decodeFromJsonElement(LikeResponse.serializer(), api.request("POST", "/api/apps/$id/favorite", JsonObject(emptyMap()), true))

  /**
   * The value is sent as given; this method does not check its range.
   */
  suspend fun rateApp(id: Long, value: Int): LikeResponse = api.json.decodeFromJsonElement(
    LikeResponse.serializer(),
    api.request("POST", "/api/apps/$id/rate", buildJsonObject { put("value", value) }, true),
  )



    /**
     * Stars and content are sent unchecked, and the reply is decoded as CommentResponse.
     */
    suspend fun commentApp(id: Long, stars: Int, content: String): CommentResponse =
        api.json.decodeFromJsonElement<CommentResponse>(
            api.request("POST", "/api/apps/$id/comment", buildJsonObject {
                put("stars", stars)
                put("content", content)
            }, true)
        )

    /**
     * With the default arguments the body is {}. title goes in only when non-blank, modelId only
     * when non-null, and forceNew only when true. A missing conversation in the reply throws
     * through !!.
     */
    suspend fun startAppChat(id: Long, title: String = "", modelId: Long? = null, forceNew: Boolean = false): Conversation =
        api.json.decodeFromJsonElement<ConversationResponse>(api.request("POST", "/api/apps/$id/start", buildJsonObject {
            if (title.isNotBlank()) put("title", title)
            if (modelId != null) put("modelId", modelId)
            if (forceNew) put("forceNew", true)
        }, true)).conversation!!

    /**
     * Returns only the apps list from FavoritesResponse.
     */
    suspend fun favoriteApps(): List<AppItem> = api.json.decodeFromJsonElement<FavoritesResponse>(api.request("GET", "/api/apps/favorites", null, true)).apps

    /**
     * This is the only request here made with auth = false.
     */
    suspend fun posts(limit: Int = 6): List<Post> = api.json.decodeFromJsonElement<PostsResponse>(api.request("GET", "/api/posts?limit=$limit", null, auth = false)).posts

    /**
     * q is escaped and left out when blank. page and size are always sent. For example,
     * myApps("cat toy") requests "/api/my-apps?q=cat+toy&page=1&size=30".
     */
    suspend fun myApps(q: String = "", page: Int = 1, size: Int = 30): MyAppsResponse {
        val params = listOfNotNull(
            q.takeIf { it.isNotBlank() }?.let { "q=${enc(it)}" },
            "page=$page",
            "size=$size",
        ).joinToString("&")
        return api.json.decodeFromJsonElement<MyAppsResponse>(api.request("GET", "/api/my-apps?$params", null, true))
    }

    /**
     * Reads from the my-apps path instead of the public app path, and throws through !! if the app
     * is missing.
     */
    suspend fun myApp(id: Long): AppItem = api.json.decodeFromJsonElement<AppResponse>(api.request("GET", "/api/my-apps/$id", null, true)).app!!

    /**
     * A null existingId creates the app with POST. Any id, including 0, patches that id.
     */
    suspend fun saveMyApp(existingId: Long?, fields: Map<String, Any?>): AppItem {
        // Null values are skipped; lists keep only their string items.
        val payload = buildJsonObject {
            // Branches are tried in order. Boxed Int and Long stay numbers, but types such as
            // Float or Short fall to the toString branch; for example, 1.5f is sent as the string
            // "1.5". A list such as ["a", 2] becomes ["a"], and a Map is sent as its toString
            // text.
            for ((key, value) in fields) when (value) {
                null -> {}
                is Boolean -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                is JsonElement -> put(key, value)
                is List<*> -> put(key, buildJsonArray { value.filterIsInstance<String>().forEach { add(it) } })
                else -> put(key, value.toString())
            }
        }
        // Both branches decode AppResponse and throw through !! when the reply has no app.
        return if (existingId == null) api.json.decodeFromJsonElement<AppResponse>(api.request("POST", "/api/my-apps", payload, true)).app!!
        else api.json.decodeFromJsonElement<AppResponse>(api.request("PATCH", "/api/my-apps/$existingId", payload, true)).app!!
    }

    /**
     * The reply is decoded as OkResponse only so that a reply of another shape fails to decode;
     * the result is discarded.
     */
    suspend fun deleteMyApp(id: Long) {
        api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/my-apps/$id", null, true))
    }


    /**
     * Posts to the my-apps upload path. Returns the url field of UploadResponse.
     */
    suspend fun uploadImage(filename: String, base64: String): String {
        val r = api.request("POST", "/api/my-apps/upload", buildJsonObject { put("filename", filename); put("data", base64) }, true)
        return api.json.decodeFromJsonElement<UploadResponse>(r).url
    }

    /**
     * Delegates to ApiClient with no request of its own.
     */
    fun imageUrl(path: String) = api.imageUrl(path)

    // ---------- 模型 ----------
    suspend fun testModel(id: Long): JsonObject {
        // Posts an empty object and returns the reply as a raw JsonObject for the caller to read.
        val r = api.request("POST", "/api/models/$id/test", JsonObject(emptyMap()), true)
        return api.json.decodeFromJsonElement<JsonObject>(r)
    }

    // ---------- AI 起草应用 ----------
    suspend fun aiDraft(brief: String, modelId: Long?): JsonObject {
        // modelId is left out when null, so the reply then depends only on the brief.
        val r = api.request("POST", "/api/my-apps/ai-draft", buildJsonObject { put("brief", brief); modelId?.let { put("modelId", it) } }, true)
        return api.json.decodeFromJsonElement<JsonObject>(r)
    }

    // ---------- 聊天 ----------
    suspend fun conversations(q: String = "", archived: Boolean = false): List<Conversation> {
        // Only the parts that apply are collected, so the URL never ends in a stray "?".
        val parts = buildList {
            if (q.isNotBlank()) add("q=" + enc(q))
            if (archived) add("archived=1")
        }
        val qs = parts.joinToString("&")
        // For q="a" and archived=true the path ends "?q=a&archived=1". With neither set, the bare
        // path is used.
        val r = api.request("GET", "/api/conversations" + if (qs.isBlank()) "" else "?$qs", null, true)
        return api.json.decodeFromJsonElement<ConversationsResponse>(r).conversations
    }
    /**
     * All four text fields are always sent, even when empty. modelId goes in only when non-null.
     */
    suspend fun createConversation(title: String = "新的剧情", mode: String = "story", persona: String = "", systemPrompt: String = "", modelId: Long? = null): Conversation {
        val r = api.request("POST", "/api/conversations", buildJsonObject {
            put("title", title); put("mode", mode); put("persona", persona); put("systemPrompt", systemPrompt); modelId?.let { put("modelId", it) }
        }, true)
        // A reply with no conversation throws ApiException here rather than the
        // NullPointerException the !! calls elsewhere raise.
        return api.json.decodeFromJsonElement<ConversationResponse>(r).conversation ?: throw ApiException("创建会话失败")
    }
    /**
     * The reply itself is decoded as ConversationDetail, with no wrapper type.
     */
    suspend fun conversation(id: Long): ConversationDetail =
        api.json.decodeFromJsonElement<ConversationDetail>(api.request("GET", "/api/conversations/$id", null, true))
    /**
     * Returns null when the reply has no conversation; nothing throws in that case.
     */
    suspend fun updateConversation(id: Long, fields: Map<String, Any?>): Conversation? {
        val body = buildJsonObject {
            // Null values are skipped; unsupported types are sent as strings
            for ((k, v) in fields) when (v) {
                // Only Boolean, Int and Long keep their JSON types. Double, List and JsonElement
                // values become text; for example, 0.7 is sent as the string "0.7".
                null -> {}
                is Boolean -> put(k, v); is Int -> put(k, v); is Long -> put(k, v); else -> put(k, v.toString())
            }
        }
        // Updates are sent with PATCH, so keys left out of fields are not sent.
        return api.json.decodeFromJsonElement<ConversationResponse>(api.request("PATCH", "/api/conversations/$id", body, true)).conversation
    }
    /**
     * As with the other deletes, the OkResponse decode fails when the reply has another shape.
     */
    suspend fun deleteConversation(id: Long) { api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/conversations/$id", null, true)) }
    /**
     * Targets the messages under the conversation, not the conversation itself.
     */
    suspend fun clearMessages(id: Long) { api.json.decodeFromJsonElement<OkResponse>(api.request("DELETE", "/api/conversations/$id/messages", null, true)) }
    /**
     * Only builds the URL through api.absoluteUrl; nothing is fetched.
     */
    fun exportUrl(id: Long) = api.absoluteUrl("/api/conversations/$id/export")


    // 导出单个对话为 Markdown 文本
    suspend fun exportMarkdown(id: Long): String = api.getBytes("/api/conversations/$id/export").toString(Charsets.UTF_8)

    /**
     * Events from the stream are passed to onEvent as JsonObjects. This method returns when
     * api.streamChat returns.
     */
    suspend fun chat(
        conversationId: Long?,
        content: String,
        modelId: Long? = null,
        mode: String? = null,
        onEvent: (JsonObject) -> Unit,
    ) {
        val body = buildJsonObject {
            put("content", content)
            if (modelId != null) put("modelId", modelId)
            if (mode != null) put("mode", mode)
            if (conversationId != null) put("conversationId", conversationId)
        }
        // With an id, the call goes to the conversation's own chat path and the id is also put in
        // the body. With null, it goes to "/api/chat" and the body has no conversationId.
        val path = if (conversationId != null) "/api/conversations/$conversationId/chat" else "/api/chat"
        api.streamChat(path, body, onEvent)
    }

    /**
     * The body holds only the optional modelId and mode and is {} when both are null.
     */
    suspend fun regenerate(
        conversationId: Long,
        modelId: Long? = null,
        mode: String? = null,
        onEvent: (JsonObject) -> Unit,
    ) {
        // Keys are added only for non-null arguments.
        val body = buildJsonObject {
            if (modelId != null) put("modelId", modelId)
            if (mode != null) put("mode", mode)
        }
        api.streamChat("/api/conversations/$conversationId/regenerate", body, onEvent)
    }

    /**
     * Delegates to ApiClient; no stream key is passed.
     */
    fun stopStream() = api.stopStream()

    // 回溯：把某条消息（含之后）截断，返回保留的消息列表
    suspend fun rewind(conversationId: Long, messageId: Long, inclusive: Boolean = true): List<Message> {
        // Both fields are always sent. inclusive defaults to true.
        val body = buildJsonObject {
            put("messageId", messageId)
            put("inclusive", inclusive)
        }
        // Returns the message list from the reply, not a whole conversation.
        val j = api.request("POST", "/api/conversations/$conversationId/rewind", body, auth = true)
        return api.json.decodeFromJsonElement<RewindResponse>(j).messages
    }

    // 生成/更新记忆摘要
    suspend fun summarize(conversationId: Long, modelId: Long? = null): String {
        // modelId is the only possible key, so with null the body is {}.
        val body = buildJsonObject { if (modelId != null) put("modelId", modelId) }
        val j = api.request("POST", "/api/conversations/$conversationId/summarize", body, auth = true)
        // Returns only the memory text from SummarizeResponse.
        return api.json.decodeFromJsonElement<SummarizeResponse>(j).memory
    }

    // 编辑消息内容
    suspend fun updateMessage(id: Long, content: String? = null, segments: List<Segment>? = null, options: List<String>? = null): Message {
        // A null argument leaves its key out. An empty list still sends an empty array, so the two
        // cases differ on the wire.
        val body = buildJsonObject {
            if (content != null) put("content", content)
            // Each option string is added as an array element in the given order.
            if (options != null) putJsonArray("options") { options.forEach { add(it) } }
            // For each segment, all four fields are always written, whatever their values.
            if (segments != null) {
                putJsonArray("segments") {
                    segments.forEach { s ->
                        add(buildJsonObject {
                            put("kind", s.kind); put("speaker", s.speaker); put("text", s.text); put("gender", s.gender)
                        })
                    }
                }
            }
        }
        val j = api.request("PATCH", "/api/messages/$id", body, auth = true)
        return api.json.decodeFromJsonElement<MessageResponse>(j).message!!
    }

    /**
     * Decodes the reply as OkResponse and discards the result.
     */
    suspend fun deleteMessage(id: Long) {
        val j = api.request("DELETE", "/api/messages/$id", null, auth = true)
        api.json.decodeFromJsonElement<OkResponse>(j)
    }

    // 分支：从某条消息处复制出新对话
    suspend fun branchConversation(conversationId: Long, messageId: Long): Conversation {
        // Only the message id is sent; a missing conversation in the reply throws through !!.
        val body = buildJsonObject { put("messageId", messageId) }
        val j = api.request("POST", "/api/conversations/$conversationId/branch", body, auth = true)
        return api.json.decodeFromJsonElement<ConversationResponse>(j).conversation!!
    }

    // AI 修复：重写这条消息
    suspend fun repairMessage(id: Long, modelId: Long? = null): Message {
        // With no modelId, an empty body is sent.
        val body = buildJsonObject { if (modelId != null) put("modelId", modelId) }
        val j = api.request("POST", "/api/messages/$id/repair", body, auth = true)
        return api.json.decodeFromJsonElement<MessageResponse>(j).message!!
    }

    // 角色库
    suspend fun characters(): List<CharacterCard> {
        // Returns only the characters list.
        val j = api.request("GET", "/api/characters", null, auth = true)
        return api.json.decodeFromJsonElement<CharactersResponse>(j).characters
    }


    // Suspend calls to the server API for characters, conversation saves, the shop, the wallet and the level.

    // Creates the character when no id is given, otherwise updates the existing one.
    suspend fun saveCharacter(id: Long?, name: String, gender: String, persona: String, greeting: String, tags: String): CharacterCard {
        // All five fields are sent on both create and update, so an update overwrites each one.
        val body = buildJsonObject {
            put("name", name); put("gender", gender); put("persona", persona); put("greeting", greeting); put("tags", tags)
        }
        // A null id posts a new character; any other id patches that id. Either way, a missing
        // character in the reply throws through !!.
        val obj = if (id == null) api.request("POST", "/api/characters", body, true) else api.request("PATCH", "/api/characters/$id", body, true)
        return api.json.decodeFromJsonElement(CharacterResponse.serializer(), obj).character!!
    }

    /**
     * Decodes the reply as OkResponse and discards the result.
     */
    suspend fun deleteCharacter(id: Long) {
        val obj = api.request("DELETE", "/api/characters/$id", null, true)
        api.json.decodeFromJsonElement(OkResponse.serializer(), obj)
    }

    /**
     * Ids go in a JSON array of numbers. The reply's persona text is what gets returned.
     */
    suspend fun addCharactersToConversation(conversationId: Long, ids: List<Long>): String {
        // An empty list still sends "ids": [].
        val body = buildJsonObject { put("ids", buildJsonArray { ids.forEach { add(it) } }) }
        val obj = api.request("POST", "/api/conversations/$conversationId/characters", body, true)
        return api.json.decodeFromJsonElement(PersonaResponse.serializer(), obj).persona
    }

    /**
     * Returns only the saves list for that conversation.
     */
    suspend fun saves(conversationId: Long): List<SaveSlot> {
        val obj = api.request("GET", "/api/conversations/$conversationId/saves", null, true)
        return api.json.decodeFromJsonElement(SavesResponse.serializer(), obj).saves
    }

    /**
     * note and messageId are always sent, as "" and 0 by default. A missing save in the reply
     * throws through !!.
     */
    suspend fun createSave(conversationId: Long, name: String, note: String = "", messageId: Long = 0): SaveSlot {
        val body = buildJsonObject { put("name", name); put("note", note); put("messageId", messageId) }
        val obj = api.request("POST", "/api/conversations/$conversationId/saves", body, true)
        return api.json.decodeFromJsonElement(SaveResponse.serializer(), obj).save!!
    }

    /**
     * Saves are deleted by their own id, not under a conversation path.
     */
    suspend fun deleteSave(id: Long) {
        val obj = api.request("DELETE", "/api/saves/$id", null, true)
        api.json.decodeFromJsonElement(OkResponse.serializer(), obj)
    }

    /**
     * Posts an empty object and decodes the reply as a full ConversationDetail.
     */
    suspend fun restoreSave(id: Long): ConversationDetail {
        // buildJsonObject with an empty block yields {}, the same body as JsonObject(emptyMap())
        // in other calls.
        val obj = api.request("POST", "/api/saves/$id/restore", buildJsonObject { }, true)
        return api.json.decodeFromJsonElement(ConversationDetail.serializer(), obj)
    }

    /**
     * Sent with auth false, like rechargeTiers and gifts.
     */
    suspend fun shopMeta(): ShopMeta {
        // The body is null since this is a GET.
        val obj = api.request("GET", "/api/shop/meta", null, false)
        return api.json.decodeFromJsonElement(ShopMeta.serializer(), obj)
    }

    /**
     * Sent with auth true; the whole reply is decoded as WalletResponse.
     */
    suspend fun wallet(): WalletResponse {
        val obj = api.request("GET", "/api/wallet", null, true)
        return api.json.decodeFromJsonElement(WalletResponse.serializer(), obj)
    }

    /**
     * Sent with auth true; the whole reply is decoded as LevelInfo.
     */
    suspend fun level(): LevelInfo {
        val obj = api.request("GET", "/api/level", null, true)
        return api.json.decodeFromJsonElement(LevelInfo.serializer(), obj)
    }


    // Network calls for recharge tiers and orders, month cards, gifts and daily check-in.

    // ----- 充值 -----
    suspend fun rechargeTiers(): List<RechargeTier> =
        api.json.decodeFromJsonElement(
            TiersResponse.serializer(),
            api.request("GET", "/api/recharge/tiers", body = null, auth = false),
        ).tiers

    /**
     * platform is fixed to "app" in the body, whatever the caller passes.
     */
    suspend fun recharge(tierId: String, payMethod: String): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/recharge",
                body = buildJsonObject { put("tierId", tierId); put("payMethod", payMethod); put("platform", "app") },
                auth = true,
            ),
        )

    /**
     * The order number is escaped with enc before going into the path.
     */
    suspend fun payOrder(no: String): PayStatusResponse =
        api.json.decodeFromJsonElement(
            PayStatusResponse.serializer(),
            api.request("GET", "/api/pay/order/${enc(no)}", body = null, auth = true),
        )

    // ----- 月卡 -----
    suspend fun monthCards(): MonthCardsResponse =
        api.json.decodeFromJsonElement(
            MonthCardsResponse.serializer(),
            api.request("GET", "/api/monthcards", body = null, auth = true),
        )

    /**
     * quantity defaults to 1 and is sent unchecked. platform is fixed to "app".
     */
    suspend fun buyMonthCard(cardId: String, payMethod: String, quantity: Int = 1): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/monthcards/buy",
                body = buildJsonObject {
                    put("cardId", cardId); put("payMethod", payMethod)
                    put("quantity", quantity); put("platform", "app")
                },
                auth = true,
            ),
        )

    /**
     * Claiming a month card shares its reply type, CheckinActionResponse, with doCheckin.
     */
    suspend fun claimMonthCard(): CheckinActionResponse =
        api.json.decodeFromJsonElement(
            CheckinActionResponse.serializer(),
            api.request("POST", "/api/monthcards/claim", body = JsonObject(emptyMap()), auth = true),
        )

    // ----- 礼包 -----
    suspend fun gifts(group: String = ""): GiftsResponse =
        api.json.decodeFromJsonElement(
            GiftsResponse.serializer(),
            api.request("GET", "/api/gifts" + if (group.isBlank()) "" else "?group=${enc(group)}", body = null, auth = false),
        )

    /**
     * platform is fixed to "app", as in recharge and buyMonthCard.
     */
    suspend fun buyGift(packId: String, payMethod: String): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/gifts/buy",
                body = buildJsonObject { put("packId", packId); put("payMethod", payMethod); put("platform", "app") },
                auth = true,
            ),
        )

    // ----- 签到 -----
    suspend fun checkin(month: String = ""): CheckinResponse =
        api.json.decodeFromJsonElement(
            CheckinResponse.serializer(),
            api.request("GET", "/api/checkin" + if (month.isBlank()) "" else "?month=${enc(month)}", body = null, auth = true),
        )

    /**
     * Posts an empty object. The GET on the same path is checkin().
     */
    suspend fun doCheckin(): CheckinActionResponse =
        api.json.decodeFromJsonElement(
            CheckinActionResponse.serializer(),
            api.request("POST", "/api/checkin", body = JsonObject(emptyMap()), auth = true),
        )

    /**
     * The return type is inferred from the function's declared type. limit goes into the URL
     * unchecked.
     */
    suspend fun checkinRecords(limit: Int): CheckinRecordsResponse {
        val response = api.request("GET", "/api/checkin/records?limit=$limit", null, true)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * current has no default but follows a parameter that does, so a call leaving platform at
     * "android" must pass current by name. platform goes into the URL unescaped.
     */
    suspend fun version(platform: String = "android", current: Int): VersionResponse {
        val response = api.request("GET", "/api/version?platform=$platform&current=$current", null, false)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * Returns only the rooms list.
     */
    suspend fun chatRooms(): List<ChatRoom> {
        val response = api.request("GET", "/api/chat-rooms", null, true)
        return api.json.decodeFromJsonElement<ChatRoomsResponse>(response).rooms
    }

    /**
     * after defaults to 0 and is always sent.
     */
    suspend fun chatRoomMessages(id: Int, after: Long = 0): ChatRoomMessagesResponse {
        val response = api.request("GET", "/api/chat-rooms/$id/messages?after=$after", null, true)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * Only events whose type is "room_message" reach onMessage. Other types are ignored, as is a
     * message object that fails conversion.
     */
    suspend fun streamChatRoom(id: Int, onMessage: (ChatRoomMessage) -> Unit) {
        // The key "room" names this stream. stopChatRoomStream passes the same key, so the two
        // strings must match; the key does not include the room id.
        api.streamEvents("/api/chat-rooms/$id/stream", "room", "/ws?kind=room&room=$id") { event ->
            when (event.str("type")) {
                "room_message" -> event.obj("message")?.toChatRoomMessage()?.let(onMessage)
            }
        }
    }

    /**
     * Stops the stream registered under "room", whichever room it was opened for.
     */
    fun stopChatRoomStream() {
        api.stopEvents("room")
    }

    /**
     * Builds the message field by field from the event object instead of decoding it with the
     * serializer. Only redPacket goes through api.json.
     */
    private fun JsonObject.toChatRoomMessage(): ChatRoomMessage? {
        // An object without "id" gives null, and streamChatRoom then drops it.
        if (!has("id")) return null
        return ChatRoomMessage(
            id = num("id"),
            roomId = num("roomId").toInt(),
            userId = num("userId").toInt(),
            username = str("username"),
            nickname = str("nickname"),
            uid = str("uid"),
            avatarColor = str("avatarColor", "#6d8cff"),
            avatarUrl = str("avatarUrl"),
            content = str("content"),
            createdAt = num("createdAt"),
            redPacket = obj("redPacket")?.let { api.json.decodeFromJsonElement<ChatRedPacket>(it) }
        )
    }

    /**
     * The reply's message is returned; a missing message throws through !!.
     */
    suspend fun sendChatRoomMessage(id: Int, content: String): ChatRoomMessage {
        val body = buildJsonObject {
            put("content", content)
        }
        val response = api.request("POST", "/api/chat-rooms/$id/messages", body, true)
        return api.json.decodeFromJsonElement<ChatRoomSendResponse>(response).message!!
    }

    /**
     * Posts to the chat-room upload path, not the my-apps one used by uploadImage.
     */
    suspend fun uploadChatFile(filename: String, base64: String): String {
        val body = buildJsonObject {
            put("filename", filename)
            put("data", base64)
        }
        val response = api.request("POST", "/api/chat-rooms/upload", body, true)
        return api.json.decodeFromJsonElement<UploadResponse>(response).url
    }

    /**
     * total and count are sent unchecked. The reply's message is returned through !!.
     */
    suspend fun sendChatRedPacket(id: Int, total: Int, count: Int): ChatRoomMessage {
        val body = buildJsonObject {
            put("total", total)
            put("count", count)
        }
        val response = api.request("POST", "/api/chat-rooms/$id/redpacket", body, true)
        return api.json.decodeFromJsonElement<ChatRoomSendResponse>(response).message!!
    }

    /**
     * Takes the red packet's own id, not a room id. The body is an empty object.
     */
    suspend fun claimRedPacket(id: Int): ChatRedPacketClaim {
        val response = api.request("POST", "/api/chat-redpackets/$id/claim", JsonObject(emptyMap()), true)
        return api.json.decodeFromJsonElement(response)
    }

    /**
     * Returns only the mentions list.
     */
    suspend fun chatMentions(): List<ChatMention> {
        val response = api.request("GET", "/api/chat-room-mentions", null, true)
        return api.json.decodeFromJsonElement<ChatMentionList>(response).mentions
    }


    /**
     * The reified type lets callers write decode<T>(…) instead of spelling out api.json each time.
     */
    private inline fun <reified T> decode(el: kotlinx.serialization.json.JsonElement): T =
        api.json.decodeFromJsonElement<T>(el)

    /**
     * Posts an empty object to the room's mentions/read path.
     */
    suspend fun readChatMentions(id: Int): OkResponse =
        decode(api.request("POST", "/api/chat-rooms/$id/mentions/read", kotlinx.serialization.json.JsonObject(emptyMap()), true))

    /**
     * The room-scoped list, unlike chatMentions, which takes no room id.
     */
    suspend fun chatRoomMentions(id: Int): List<ChatRoomMention> =
        decode<ChatRoomMentionList>(api.request("GET", "/api/chat-rooms/$id/mentions", null, true)).mentions

    /**
     * Sends the URL in JSON and returns only the text field of the reply.
     */
    suspend fun transcribe(url: String): String =
        decode<TranscribeResponse>(api.request("POST", "/api/chat-rooms/transcribe",
            buildJsonObject { put("url", url) }, true)).text

    // -- Agent --------------------------------------------------------------------
    suspend fun agents(): List<Agent> =
        decode<AgentsResponse>(api.request("GET", "/api/agents", null, true)).agents

    /**
     * All six fields are always sent. A missing agent in the reply throws through !!.
     */
    suspend fun createAgent(name: String, avatarUrl: String, persona: String,
                            userCall: String, gender: String, greeting: String): Agent =
        decode<AgentResponse>(api.request("POST", "/api/agents", buildJsonObject {
            put("name", name); put("avatarUrl", avatarUrl); put("persona", persona)
            put("userCall", userCall); put("gender", gender); put("greeting", greeting)
        }, true)).agent!!

    /**
     * Every entry is sent as a string, so this cannot send numbers or booleans. An empty map sends
     * {}.
     */
    suspend fun updateAgent(id: Long, fields: Map<String, String>): Agent =
        decode<AgentResponse>(api.request("PATCH", "/api/agents/$id",
            buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }, true)).agent!!

    /**
     * Decodes the reply as OkResponse and discards the result.
     */
    suspend fun deleteAgent(id: Long) {
        decode<OkResponse>(api.request("DELETE", "/api/agents/$id", null, true))
    }

    // -- Agent 单聊 -----------------------------------------------------------------
    suspend fun agentMessages(id: Long, limit: Int = 60): AgentMessagesResponse =
        decode(api.request("GET", "/api/agents/$id/messages?limit=$limit", null, true))

    /**
     * The reply is returned whole as AgentSendResponse.
     */
    suspend fun sendAgentMessage(id: Long, content: String): AgentSendResponse =
        decode(api.request("POST", "/api/agents/$id/messages",
            buildJsonObject { put("content", content) }, true))

    /** The agent chat's picked image (multipart part "file"), sent as the JSON upload the other images use. */
    suspend fun uploadImage(part: okhttp3.MultipartBody.Part): String {
        // Writes the whole part body into an in-memory okio Buffer and reads it out as one byte
        // array, so the full file is held in memory.
        val bytes = okio.Buffer().also { part.body.writeTo(it) }.readByteArray()
        // NO_WRAP keeps the base64 on one line. The filename is always "upload.jpg", whatever the
        // part carries. The String overload then posts it to the my-apps upload path.
        return uploadImage("upload.jpg", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
    }

    /**
     * Posts an empty object; the reply is decoded as OkResponse.
     */
    suspend fun markAgentRead(id: Long): OkResponse =
        decode(api.request("POST", "/api/agents/$id/read", kotlinx.serialization.json.JsonObject(emptyMap()), true))
}
