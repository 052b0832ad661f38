/*
 * Holds the Compose-observable state of the sign-in screen, covering server node choice and
 * latency tests, site info, password and email login or registration, the security-question step
 * and ban appeals. Each action first checks its input, writing a message to error and returning
 * without any request if the input fails. Otherwise it launches on safeScope, sets a busy flag,
 * clears error, calls Repository and resets the flag in finally. Repository failures land in error
 * through friendly, and anything thrown past that reaches ErrorBus. Node changes go to
 * SessionStore first, then the state is re-read from it and loadSite runs again.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.AuthConfig
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.NodeLatency
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.SiteInfo
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AuthViewModel(
    private val repo: Repository,
    private val session: SessionStore,
    private val nodeManager: NodeManager
) : ViewModel() {

    var site by mutableStateOf(SiteInfo())
        private set
    /**
     * Taken once from session.nodes.value and not observed afterwards, so addNode and removeNode
     * copy it again by hand after each change.
     */
    var nodes by mutableStateOf(session.nodes.value)
        private set
    /**
     * Also a one-time snapshot, re-read from the session after every selection change rather than
     * set from the argument.
     */
    var selectedNodeId by mutableStateOf(session.selectedNodeId.value)
        private set
    /**
     * Latency results keyed by node id: filled one entry at a time while testNodes runs, and
     * emptied by selectNode.
     */
    var nodeResults by mutableStateOf<Map<String, NodeLatency>>(emptyMap())
        private set
    var testingNodes by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * An empty string means no error to show; the validators and the launched requests write here.
     */
    var error by mutableStateOf("")
        private set
    var notice by mutableStateOf("")
        private set

    var registerMode by mutableStateOf(false)
        private set
    var authConfig by mutableStateOf(AuthConfig())
        private set
    var sendingCode by mutableStateOf(false)
        private set
    var codeNotice by mutableStateOf("")
        private set

     // 安保问题后续流程
     var securityQuestion by mutableStateOf("")
         private set
     var needSecurity by mutableStateOf(false)
         private set

     // 网站封禁 / 账户申诉
     var banInfo by mutableStateOf<JsonObject?>(null)
         private set
     var appealSubmitting by mutableStateOf(false)
         private set
     var appealMessage by mutableStateOf("")
         private set

     /**
      * Both requests start at construction; until loadAuthConfig succeeds, register's mailEnabled
      * check uses the AuthConfig() default.
      */
     init {
        loadSite()
        loadAuthConfig()
    }

    fun toggleMode() {
        registerMode = !registerMode
        error = ""
    }

    /**
     * The stored selection is read back from the session, and the old latency results are dropped
     * before the site is fetched through the new node.
     */
    fun selectNode(id: String) {
        session.selectNode(id)
        selectedNodeId = session.selectedNodeId.value
        nodeResults = emptyMap()
        loadSite()
    }

    fun testNodes() {
        safeScope.launch {
            try {
                testingNodes = true
                error = ""
                try {
                    // The callback adds each node's result as it arrives so the UI can show
                    // partial progress.
                    val results = nodeManager.testAll { latency ->
                        nodeResults = nodeResults + (latency.node.id to latency)
                    }
                    // The final list then replaces the map, so it holds exactly the returned
                    // results.
                    nodeResults = results.associateBy { it.node.id }
                    // When selectBest returns null the current selection stays; loadSite below
                    // runs either way.
                    nodeManager.selectBest(results)?.let {
                        session.selectNode(it.node.id)
                        selectedNodeId = session.selectedNodeId.value
                    }
                    loadSite()
                } catch (e: Exception) {
                    error = e.message ?: "节点测速失败"
                } finally {
                    testingNodes = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun addNode(name: String, url: String) {
        // A newly added node is selected at once, so the site is reloaded through it.
        val node = session.addNode(name, url)
        nodes = session.nodes.value
        session.selectNode(node.id)
        selectedNodeId = session.selectedNodeId.value
        loadSite()
    }

    fun removeNode(id: String) {
        session.removeNode(id)
        nodes = session.nodes.value
        // Re-read after removal in case the session changed the selection.
        selectedNodeId = session.selectedNodeId.value
        loadSite()
    }

     fun loadSite() {
         safeScope.launch {
             try {
                 loading = true
                 error = ""
                 try {
                     site = repo.site()
                     // The site name is also kept in session.lastServerSite.
                     session.lastServerSite = site.siteName
                 } catch (e: Exception) {
                     error = e.message ?: "无法连接节点"
                 } finally {
                     loading = false
                 }
             } catch (e: Exception) {
                 ErrorBus.show(e.message ?: "操作失败")
             }
         }
     }

    /**
     * A blank username or password stops here with no request, e.g. a username of "  " fails
     * isBlank.
     */
    fun login(username: String, password: String, captcha: JsonObject?, onSuccess: () -> Unit) {
         if (username.isBlank() || password.isBlank()) {
             error = "请输入账号和密码"
             return
         }
         safeScope.launch {
             try {
                 loading = true
                 error = ""
                 try {
                     // The username is trimmed but the password is sent exactly as typed.
                     val result = repo.login(username.trim(), password, captcha)
                     // In the security-question case onSuccess is not called; the flow continues
                     // with verifySecurity or cancelSecurity.
                     if (result.needSecurity) {
                         securityQuestion = result.securityQuestion
                         needSecurity = true
                     } else {
                         onSuccess()
                     }
                 } catch (e: Exception) {
                     // 网站封禁（code=banned，payload 附带申诉信息）
                     val api = e as? ApiException
                     if (api != null && api.code == "banned") {
                         // A ban with no payload still sets banInfo to an empty object, so a
                         // non-null banInfo alone marks the banned state.
                         banInfo = api.payload ?: kotlinx.serialization.json.JsonObject(emptyMap())
                         appealMessage = ""
                         // Error is cleared so the ban view, not an error line, carries the
                         // outcome.
                         error = ""
                     } else {
                         error = friendly(e)
                     }
                 } finally {
                     loading = false
                 }
             } catch (e: Exception) {
                 ErrorBus.show(e.message ?: "操作失败")
             }
         }
     }

    /**
     * The checks run in order: blank credentials, then password length, then email fields; the
     * first failure sets error and returns.
     */
    fun register(
        username: String,
        password: String,
        nickname: String,
        email: String,
        gender: String,
        code: String,
        invite: String = "",
        captcha: JsonObject?,
        onSuccess: () -> Unit
    ) {
        if (username.isBlank() || password.isBlank()) {
            error = "请输入账号和密码"
            return
        }
        // Length counts the untrimmed password, e.g. "abc12" has 5 characters and is rejected.
        if (password.length < 6) {
            error = "密码至少 6 位"
            return
        }
        // Email and code are only required when the loaded config has mail enabled.
        if (authConfig.mailEnabled && (email.isBlank() || code.isBlank())) {
            error = "请填写邮箱和邮箱验证码"
            return
        }
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    repo.register(username.trim(), password, nickname.trim(), email.trim(), gender, code.trim(), invite.trim(), captcha)
                    onSuccess()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun loadAuthConfig() {
        safeScope.launch {
            // Failures are dropped quietly, leaving the previous authConfig and error untouched.
            runCatching { repo.authConfig() }
                .onSuccess { authConfig = it }
        }
    }

    /**
     * Uses sendingCode rather than loading, so sending a code does not show the main busy state.
     */
    fun sendEmailCode(email: String, purpose: String, captcha: JsonObject?, onSent: () -> Unit) {
        if (email.isBlank()) {
            error = "请输入邮箱"
            return
        }
        safeScope.launch {
            try {
                sendingCode = true
                error = ""
                codeNotice = ""
                try {
                    val result = repo.sendEmailCode(email.trim(), purpose, captcha)
                    // The server's message is shown if it is not blank, otherwise the fixed text;
                    // onSent runs only after a successful send.
                    codeNotice = result.message.ifBlank { "验证码已发送" }
                    onSent()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    sendingCode = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun emailLogin(email: String, code: String, onSuccess: () -> Unit) {
        if (email.isBlank() || code.isBlank()) {
            error = "请填写邮箱和验证码"
            return
        }
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    repo.emailLogin(email.trim(), code.trim())
                    onSuccess()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    // ── 安保问题 ──
    fun verifySecurity(answer: String, onSuccess: () -> Unit) {
        // A blank answer, such as "   ", fails before any request.
        if (answer.isBlank()) { error = "请输入答案"; return }
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    repo.securityVerify(answer.trim())
                    // Security state is cleared before onSuccess so the question view is gone once
                    // the caller moves on.
                    needSecurity = false
                    securityQuestion = ""
                    onSuccess()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }
    /**
     * Besides hiding the question, this clears the session's auth through session.clearAuth().
     */
    fun cancelSecurity() { needSecurity = false; securityQuestion = ""; session.clearAuth() }

    // ── 封禁 / 申诉 ──
    fun clearBan() {
        // Resets all appeal state as well as the ban itself.
        banInfo = null
        appealMessage = ""
        appealSubmitting = false
    }

    fun submitAppeal(reason: String, images: List<Pair<String, String>>) {
        // Without an active ban this does nothing, not even setting error.
        val info = banInfo ?: return
        val ticket = info.str("appealTicket")
        if (ticket.isBlank()) {
            error = "申诉入口已失效，请重新登录后再试"
            return
        }
        // The length is checked after trimming, e.g. "  abc  " becomes "abc" with 3 characters and
        // is rejected.
        if (reason.trim().length < 5) {
            error = "请填写不少于 5 个字的申诉理由"
            return
        }
        safeScope.launch {
            try {
                appealSubmitting = true
                error = ""
                try {
                    // The ticket from the ban payload identifies the appeal; images pass through
                    // unchanged.
                    val resp = repo.submitAppeal(ticket, reason.trim(), images)
                    // banInfo is kept after success so the ban view can show this message.
                    appealMessage = resp.str("message").ifBlank { "申诉已提交，我们会尽快审核" }
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    appealSubmitting = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String, onSuccess: () -> Unit) {
        if (email.isBlank() || code.isBlank() || newPassword.isBlank()) {
            error = "请填写邮箱、验证码和新密码"
            return
        }
        // Same 6-character minimum as register, measured on the untrimmed new password.
        if (newPassword.length < 6) {
            error = "新密码至少 6 位"
            return
        }
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    repo.resetPassword(email.trim(), code.trim(), newPassword)
                    onSuccess()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * Only email and code are required; nickname may be blank and is sent trimmed.
     */
    fun emailRegister(email: String, code: String, nickname: String, onSuccess: () -> Unit) {
        if (email.isBlank() || code.isBlank()) {
            error = "请填写邮箱和验证码"
            return
        }
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    repo.emailRegister(email.trim(), code.trim(), nickname.trim())
                    onSuccess()
                } catch (e: Exception) {
                    error = friendly(e)
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun clearError() { error = "" }

    /**
     * Both branches use the exception's message; they differ only in the fallback text when it is
     * null.
     */
    private fun friendly(e: Exception): String = when (e) {
        is ApiException -> e.message ?: "请求失败"
        else -> e.message ?: "网络异常"
    }
}
