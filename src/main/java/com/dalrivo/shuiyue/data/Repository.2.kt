package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repository(
    private val session: SessionStore,
    private val api: ApiClient,
) {
    suspend fun emailRegister(email: String, code: String, nickname: String): AuthResponse {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            put("nickname", nickname)
        }
        val raw = api.request("POST", "/api/auth/email-register", body, auth = false)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        // Auth is only saved when a non-blank token comes back.
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }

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
            // A blank invite is left out of the body. Otherwise it is trimmed and uppercased, so "
            // ab12 " is sent as "AB12".
            if (invite.isNotBlank()) put("invite", invite.trim().uppercase())
            if (captcha != null) put("captcha", captcha)
        }
        val raw = api.request("POST", "/api/auth/register", body, auth = false)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }

    suspend fun invite(): InviteInfo {
        val raw = api.request("GET", "/api/invite", null, auth = true)
        return api.json.decodeFromJsonElement(InviteInfo.serializer(), raw)
    }

    suspend fun me(): User? {
        val raw = api.request("GET", "/api/auth/me", null, auth = true)
        val u = api.json.decodeFromJsonElement(UserResponse.serializer(), raw)
        // A response without a user leaves the cached user as it was.
        u.user?.let { session.updateUser(it) }
        return u.user
    }

    fun clearAuthLocal() {
        session.clearAuth()
    }

    suspend fun logoutRemote(token: String) {
        // A blank token skips the network call entirely.
        if (token.isBlank()) return
        // runCatching swallows every failure of the remote call, so logout never throws. Callers
        // can clear local auth whatever the outcome.
        runCatching {
            api.postWithToken("/api/auth/logout", token)
        }
    }

    suspend fun updateProfile(
        nickname: String? = null,
        email: String? = null,
        avatarColor: String? = null,
        gender: String? = null,
        securityQuestion: String? = null,
        securityAnswer: String? = null,
        securityEnabled: Boolean? = null,
    ): User? {
        // Null arguments are left out of the body, so only the fields passed in are sent.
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

    suspend fun uploadAvatar(filename: String, base64: String): String? {
        val body = buildJsonObject {
            put("filename", filename)
            put("data", base64)
        }
        val raw = api.request("POST", "/api/auth/avatar", body, auth = true)
        val out = api.json.decodeFromJsonElement(AvatarUploadResponse.serializer(), raw)
        val url = out.url.orEmpty()
        // The session is only updated when the URL is non-blank and a user is already held.
        // avatarPending is cleared at the same time. The raw url, which may be null or blank, is
        // still returned.
        if (url.isNotBlank()) {
            session.user.value?.let { session.updateUser(it.copy(avatarUrl = out.url, avatarPending = false)) }
        }
        return out.url
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): AuthResponse {
        val body = buildJsonObject {
            put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        }
        val raw = api.request("POST", "/api/auth/password", body, auth = true)
        val auth = api.json.decodeFromJsonElement(AuthResponse.serializer(), raw)
        // A blank token leaves the stored session untouched. The response is still returned to the
        // caller.
        if (auth.token.isNotBlank()) session.saveAuth(auth.token, auth.user)
        return auth
    }
}
