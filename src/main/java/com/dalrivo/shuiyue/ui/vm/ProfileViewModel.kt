/*
 * Holds the profile screen's state as Compose-observable fields that only this class can set, and
 * fills them from load(). load() fetches the user, conversations, favorite apps and invite info
 * concurrently. If the user still has no avatar, it starts a bounded poll that onCleared cancels.
 * logout clears local auth and calls back right away, then tells the server in the background.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.LevelInfo
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repo: Repository,
    private val session: SessionStore,
) : ViewModel() {

    /**
     * Starts from the session's current user so the screen has data before load() finishes; only a
     * non-null repo.me() result replaces it.
     */
    var user by mutableStateOf(session.user.value); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var favorites by mutableStateOf<List<AppItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set

    /** 邀请信息：已邀请 / 已发展 / 专属链接 / 分享文案 */
    var invitedCount by mutableStateOf(0); private set
    var paidInviteCount by mutableStateOf(0); private set
    var inviteLink by mutableStateOf(""); private set
    var inviteShareText by mutableStateOf(""); private set
    var inviteCode by mutableStateOf(""); private set

    /** 等级/经验详情。 */
    suspend fun loadLevel(): LevelInfo = repo.level()

    /**
     * Recomputed on every read from the current list; an empty list gives 0.
     */
    val messageCount: Int get() = conversations.sumOf { it.messageCount }

    fun avatarUrl(path: String): String = repo.api.imageUrl(path)

    /** 刷新资料 + 会话 + 收藏 + 邀请信息。 */
    fun load() {
        safeScope.launch {
            try {
                loading = true; error = ""
                try {
                    val meD = async { repo.me() }
                    val cD = async { repo.conversations() }
                    val fD = async { repo.favoriteApps() }
                    // runCatching turns an invite failure into null, so the invite fields keep
                    // their previous values instead of failing the load.
                    val iD = async { runCatching { repo.invite() }.getOrNull() }
                    meD.await()?.let { user = it }
                    conversations = cD.await()
                    favorites = fD.await()
                    iD.await()?.let {
                        invitedCount = it.invitedCount
                        paidInviteCount = it.paidCount
                        inviteLink = it.link
                        // A blank share text falls back to the link.
                        inviteShareText = it.shareText.ifBlank { it.link }
                        inviteCode = it.code
                    }
                    // 头像异步生成中：轮询拉取，拿到头像地址后刷新（最多约 60s）
                    if (user?.avatarUrl.isNullOrBlank()) pollAvatar()
                } catch (e: Exception) {
                    // This error is shown on the screen; the outer catch reports anything else
                    // that escapes through ErrorBus.
                    error = e.message ?: "加载失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /** 轮询 repo.me() 直到头像生成完成 */
    private var avatarPoll: Job? = null

    override fun onCleared() {
        // Stops the poll so it no longer calls repo.me() after the model is cleared.
        avatarPoll?.cancel()
        super.onCleared()
    }

    private fun pollAvatar() {
        // Skips starting a second poller if load() runs again while one is still active.
        if (avatarPoll?.isActive == true) return
        avatarPoll = safeScope.launch {
            try {
                // 20 tries at 3000 ms each is about 60 s, after which user is left unchanged.
                repeat(20) {
                    delay(3000)
                    // A failed or null fetch ends the poll instead of retrying.
                    val fresh = runCatching { repo.me() }.getOrNull() ?: return@launch
                    if (!fresh.avatarUrl.isNullOrBlank()) { user = fresh; return@launch }
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        // The token is read before local auth is cleared, so the remote call uses the token held
        // before logout.
        val token = repo.session.token
        repo.clearAuthLocal()   // 先清本地再回调
        // The callback runs before the server call starts; a remote failure is only reported and
        // does not undo the local logout.
        onDone()
        if (token.isNotBlank()) {
            safeScope.launch {
                try {
                    repo.logoutRemote(token)   // 后台通知服务端登出
                } catch (e: Exception) {
                    ErrorBus.show(e.message ?: "操作失败")
                }
            }
        }
    }
}
