// Stand-in for the app's backend, written for development and tests (not the real server).
// Sign-in and account: /api/auth/*, /api/appeals. The captcha is on as the admin's settings say, but no captcha
// service stands behind it; email codes are printed to the console.
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val GENDERS = setOf("", "secret", "male", "female", "other")

fun authRoutes(r: Router) {
    r.get("/api/auth/config") { q ->
        val a = synchronized(q.store) { systemState(q.store).auth.toMap() }
        obj("mailEnabled" to true, "geetestEnabled" to (a["gtEnabled"] ?: false), "geetestCaptchaId" to (a["captchaId"] ?: ""))
    }

    r.post("/api/auth/email-code") { q ->
        val email = q.str("email").lowercase()
        if (!email.contains('@')) throw ApiError(400, "invalid_email", "邮箱格式不正确")
        when (q.str("purpose")) {
            "register" -> if (q.store.byEmail(email) != null) throw ApiError(409, "email_taken", "该邮箱已被注册")
            "reset" -> if (q.store.byEmail(email) == null) throw ApiError(404, "not_found", "该邮箱未注册")
        }
        val code = q.store.newEmailCode(email)
        println("[backend] email code for $email: $code")
        obj("ok" to true, "ttl" to Store.CODE_TTL_S, "message" to "验证码已发送（开发服：见服务端控制台）")
    }

    r.post("/api/auth/register") { q ->
        val username = q.str("username")
        val password = q.body["password"].text()
        val email = q.str("email")
        if (username.isEmpty() || password.isEmpty()) throw ApiError(400, "bad_request", "请输入账号和密码")
        if (password.length < 6) throw ApiError(400, "weak_password", "密码至少 6 位")
        if (email.isEmpty() || q.str("code").isEmpty()) throw ApiError(400, "bad_request", "请填写邮箱和邮箱验证码")
        if (q.store.byName(username) != null) throw ApiError(409, "username_taken", "用户名已被占用")
        if (q.store.byEmail(email) != null) throw ApiError(409, "email_taken", "该邮箱已被注册")
        val invite = q.str("invite")
        val inviter = if (invite.isEmpty()) null else q.store.users.values.firstOrNull { it.inviteCode == invite }
            ?: throw ApiError(400, "invalid_invite", "邀请码无效")
        q.store.useEmailCode(email, q.str("code"))
        val u = q.store.createUser(username, password, q.str("nickname"), email)
        inviter?.let { u.invitedBy = it.id }
        q.str("gender").takeIf { it in GENDERS && it.isNotEmpty() }?.let { u.gender = it }
        signIn(q, u)
    }

    r.post("/api/auth/email-register") { q ->
        val email = q.str("email").lowercase()
        if (!email.contains('@')) throw ApiError(400, "invalid_email", "邮箱格式不正确")
        if (q.store.byEmail(email) != null) throw ApiError(409, "email_taken", "该邮箱已被注册")
        q.store.useEmailCode(email, q.str("code"))
        // Username from the mailbox name, made unique; the password is random until a reset.
        val base = email.substringBefore('@').filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "user" }
        var name = base
        var n = 1
        while (q.store.byName(name) != null) name = "$base${++n}"
        signIn(q, q.store.createUser(name, q.store.hex(16), q.str("nickname").ifEmpty { base }, email))
    }

    r.post("/api/auth/login") { q ->
        val account = q.str("username")
        val u = q.store.byName(account) ?: q.store.byEmail(account)
        if (u == null || !q.store.checkPassword(u, q.body["password"].text()))
            throw ApiError(400, "invalid_credentials", "账号或密码错误")
        checkStatus(q, u)
        if (u.securityEnabled && u.securityQuestion.isNotEmpty() && u.securityAnswerHash.isNotEmpty()) {
            // The app keeps no token at this step, so the answer is tied to this client's pending login.
            q.store.setPendingSecurity(q.clientKey(), u)
            obj("needSecurity" to true, "securityQuestion" to u.securityQuestion)
        } else signIn(q, u)
    }

    r.post("/api/auth/security-verify") { q ->
        val u = q.store.pendingSecurity(q.clientKey())
            ?: throw ApiError(400, "no_pending_login", "验证已过期，请重新登录")
        if (!q.store.checkSecurityAnswer(u, q.str("answer"))) throw ApiError(400, "wrong_answer", "答案不正确")
        q.store.clearPendingSecurity(q.clientKey())
        signIn(q, u)
    }

    r.post("/api/auth/email-login") { q ->
        val email = q.str("email")
        val u = q.store.byEmail(email) ?: throw ApiError(404, "not_found", "该邮箱未注册")
        q.store.useEmailCode(email, q.str("code"))
        signIn(q, u)
    }

    r.post("/api/auth/password-reset") { q ->
        val email = q.str("email")
        val password = q.body["newPassword"].text()
        val u = q.store.byEmail(email) ?: throw ApiError(404, "not_found", "该邮箱未注册")
        if (password.length < 6) throw ApiError(400, "weak_password", "新密码至少 6 位")
        q.store.useEmailCode(email, q.str("code"))
        q.store.setPassword(u, password)
        q.store.revokeAll(u)
        signIn(q, u)
    }

    r.get("/api/auth/me") { q -> obj("user" to q.user().toJson()) }

    r.post("/api/auth/logout") { q ->
        q.store.revoke(q.bearer())
        obj("ok" to true)
    }

    r.patch("/api/auth/profile") { q ->
        val u = q.user()
        val has = { k: String -> q.body.containsKey(k) }
        // Checked first, so a refused request changes nothing.
        val email = q.str("email").lowercase()
        if (has("nickname") && q.str("nickname").isEmpty()) throw ApiError(400, "bad_request", "昵称不能为空")
        if (has("email") && email.isNotEmpty() && !email.contains('@')) throw ApiError(400, "invalid_email", "邮箱格式不正确")
        if (has("email") && q.store.byEmail(email)?.let { it.id != u.id } == true) throw ApiError(409, "email_taken", "该邮箱已被注册")
        if (has("gender") && q.str("gender") !in GENDERS) throw ApiError(400, "bad_request", "性别取值无效")
        val question = if (has("securityQuestion")) q.str("securityQuestion") else u.securityQuestion
        if (q.bool("securityEnabled") == true && (question.isEmpty() || (u.securityAnswerHash.isEmpty() && q.str("securityAnswer").isEmpty())))
            throw ApiError(400, "bad_request", "请先设置安保问题和答案")
        if (has("nickname")) u.nickname = q.str("nickname")
        if (has("email")) u.email = email
        if (has("avatarColor")) u.avatarColor = q.str("avatarColor")
        if (has("gender")) u.gender = q.str("gender")
        u.securityQuestion = question
        if (q.str("securityAnswer").isNotEmpty()) q.store.setSecurityAnswer(u, q.str("securityAnswer"))
        q.bool("securityEnabled")?.let { u.securityEnabled = it }
        obj("user" to u.toJson())
    }

    r.post("/api/auth/avatar") { q ->
        val u = q.user()
        u.avatarUrl = q.store.saveUpload("avatar-${u.id}", q.str("filename"), q.str("data"))
        obj("url" to u.avatarUrl, "user" to u.toJson())
    }

    r.post("/api/auth/password") { q ->
        val u = q.user()
        val password = q.body["newPassword"].text()
        if (!q.store.checkPassword(u, q.body["oldPassword"].text())) throw ApiError(400, "wrong_password", "原密码错误")
        if (password.length < 6) throw ApiError(400, "weak_password", "新密码至少 6 位")
        q.store.setPassword(u, password)
        q.store.revokeAll(u)
        signIn(q, u)
    }

    r.post("/api/appeals") { q ->
        val u = q.store.userByTicket(q.str("ticket"))
            ?: throw ApiError(400, "invalid_ticket", "申诉入口已失效，请重新登录后再试")
        val reason = q.str("reason")
        if (reason.length < 5) throw ApiError(400, "bad_request", "请填写不少于 5 个字的申诉理由")
        val images = (q.body["images"] as? List<*>).orEmpty().filterIsInstance<JsonObject>().map {
            q.store.saveUpload("appeal-${u.id}", it["filename"].text(), it["data"].text())
        }
        val id = q.store.appeals.size + 1L
        q.store.appeals += obj(
            "id" to id, "userId" to u.id, "username" to u.username, "reason" to reason, "images" to images,
            "status" to "pending", "createdAt" to System.currentTimeMillis(),
        )
        obj("ok" to true, "id" to id, "message" to "申诉已提交，我们会尽快审核")
    }
}

/** A primitive body value as raw text (passwords are not trimmed). */
private fun Any?.text(): String = (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

/** Banned users get `error:"banned"` with an appeal ticket; disabled users are refused. */
private fun checkStatus(q: Req, u: UserRec) {
    when (u.status) {
        "banned" -> throw ApiError(403, "banned", "账号已被封禁",
            mapOf("reason" to u.banReason, "appealTicket" to q.store.ticketFor(u), "username" to u.username))
        "disabled" -> throw ApiError(403, "disabled", "账号已停用")
    }
}

/** Issues a token: the AuthResponse `{token, user, needSecurity:false}`. */
private fun signIn(q: Req, u: UserRec): JsonObject {
    checkStatus(q, u)
    u.lastLoginAt = System.currentTimeMillis()
    return obj("token" to q.store.issueToken(u), "user" to u.toJson(), "needSecurity" to false, "securityQuestion" to "")
}
