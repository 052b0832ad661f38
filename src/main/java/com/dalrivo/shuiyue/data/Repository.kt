package com.dalrivo.shuiyue.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Repository(
    val session: SessionStore,
    val api: ApiClient,
) {
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    suspend fun site(): SiteInfo =
        api.request("GET", "/api/site", null, false).let { api.json.decodeFromJsonElement<SiteInfo>(it) }

    suspend fun nodes(): List<NodeConfig> =
        api.request("GET", "/api/nodes", null, false).let { api.json.decodeFromJsonElement<NodesResponse>(it) }.nodes

    suspend fun refreshNodes(): List<NodeConfig> {
        val nodes = nodes()
        // Saves only when the server returns nodes, so an empty list keeps the stored ones. Stored
        // copies all have enabled set to false, while the caller gets the server's flags
        // unchanged.
        if (nodes.isNotEmpty()) session.saveNodes(nodes.map { it.copy(enabled = false) })
        return nodes
    }

    suspend fun login(username: String, password: String, captcha: JsonObject? = null): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/login", buildJsonObject {
            put("username", username)
            put("password", password)
            // When captcha is null the key is left out of the body entirely, rather than sent as
            // JSON null.
            captcha?.let { put("captcha", it) }
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // A token is stored only when no security step is pending. If needSecurity is set, the
        // session stays as it was until securityVerify returns a token.
        if (!response.needSecurity && response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    /**
     * Each pair is (filename, data), in that order. The raw response object is returned without
     * decoding.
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

    suspend fun securityVerify(answer: String): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/security-verify", buildJsonObject { put("answer", answer) }, true)
            .let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // A blank token leaves the stored session untouched, and the response is still returned.
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    // ---- 邮箱验证码 / 忘记密码 ----

    suspend fun authConfig(): AuthConfig =
        api.request("GET", "/api/auth/config", null, false).let { api.json.decodeFromJsonElement<AuthConfig>(it) }

    /** 发送邮箱验证码。 */
    suspend fun sendEmailCode(email: String, purpose: String, captcha: JsonObject? = null): EmailCodeResponse =
        api.request("POST", "/api/auth/email-code", buildJsonObject {
            put("email", email); put("purpose", purpose)
            captcha?.let { put("captcha", it) }
        }, false).let { api.json.decodeFromJsonElement<EmailCodeResponse>(it) }

    /** 邮箱验证码登录。 */
    suspend fun emailLogin(email: String, code: String): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/email-login", buildJsonObject {
            put("email", email); put("code", code)
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

    /** 忘记密码：邮箱 + 验证码 + 新密码；返回令牌时直接登录。 */
    suspend fun resetPassword(email: String, code: String, newPassword: String): AuthResponse {
        val response: AuthResponse = api.request("POST", "/api/auth/password-reset", buildJsonObject {
            put("email", email); put("code", code); put("newPassword", newPassword)
        }, false).let { api.json.decodeFromJsonElement<AuthResponse>(it) }
        // Login happens only if the reset response carries a token. Otherwise the caller must log
        // in separately.
        if (response.token.isNotBlank()) session.saveAuth(response.token, response.user)
        return response
    }

}
