/*
 * Backs a settings screen with Compose state for server nodes, site info, update checks and
 * profile edits. Node changes are written to SessionStore first and then read back into local
 * state, and most of them end by reloading site info from Repository. Each network action runs in
 * a coroutine with the same shape: set a busy flag, clear the error, call the repository, then set
 * message or error, and reset the flag in finally. The outer catch sends anything that escapes to
 * ErrorBus.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.NodeConfig
import com.dalrivo.shuiyue.data.NodeLatency
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.SiteInfo
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.components.ToastCenter

import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repo: Repository,
    private val session: SessionStore,
    private val nodeManager: NodeManager
) : ViewModel() {
    /**
     * These are copied from the session only once, at construction, so every method that changes
     * nodes or the selection must copy the session values back afterwards.
     */
    var nodes by mutableStateOf(session.nodes.value); private set
    var selectedNodeId by mutableStateOf(session.selectedNodeId.value); private set
    /**
     * Keyed by node id. Cleared when the selection changes and when a test starts.
     */
    var nodeResults by mutableStateOf<Map<String, NodeLatency>>(emptyMap()); private set
    var testingNodes by mutableStateOf(false); private set
    var autoSelectNode by mutableStateOf(session.autoSelectNode); private set
    var site by mutableStateOf<com.dalrivo.shuiyue.data.SiteInfo?>(null); private set
    var version by mutableStateOf<com.dalrivo.shuiyue.data.VersionResponse?>(null); private set
    var checking by mutableStateOf(false); private set
    /** 检查结果：检查 / 已是最新 / 最新版本号 */
    var latestVersionLabel by mutableStateOf("检查"); private set
    var showVersionDialog by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var nodeMessage by mutableStateOf(""); private set
    var error by mutableStateOf(""); private set
    var saving by mutableStateOf(false); private set

    /**
     * Reads the selection back from the session instead of trusting id. It then drops stale test
     * results and reloads the site for the newly chosen node.
     */
    fun selectNode(id: String) {
        session.selectNode(id)
        selectedNodeId = session.selectedNodeId.value
        nodeResults = emptyMap()
        nodeMessage = ""
        loadSite()
    }

    fun testNodes() {
        safeScope.launch {
            try {
                testingNodes = true
                error = ""
                nodeMessage = ""
                nodeResults = emptyMap()
                try {
                    var n = 0
                    // total is the node count when the test starts. n counts only callbacks that
                    // report a positive speed, so the progress reads, for example, 2/5 after two
                    // speed results.
                    val total = session.nodes.value.size
                    val list = nodeManager.testAll { latency ->
                        nodeResults = nodeResults + (latency.node.id to latency)
                        if (latency.ok) {
                            if (latency.speedMbps > 0) {
                                n += 1
                                // Dividing by 8 turns megabits into megabytes: 40 Mbps is shown as
                                // 5.0 MB/s.
                                nodeMessage = "正在逐个测速（$n/$total）：${latency.node.name}　${"%.1f".format(latency.speedMbps / 8)} MB/s"
                            } else {
                                nodeMessage = "正在测速：${latency.node.name}"
                            }
                        }
                    }
                    // The final list replaces the map built up by the callback, so nodes that
                    // never reported through the callback are included too.
                    nodeResults = list.associateBy { it.node.id }
                    val best = nodeManager.selectBest(list)
                    if (best != null) {
                        session.selectNode(best.node.id)
                        selectedNodeId = session.selectedNodeId.value
                        // Uses pingMs when it is zero or more, and falls back to ms otherwise. For
                        // example, pingMs -1 and ms 120 displays 120 ms.
                        val ms = if (best.pingMs >= 0) best.pingMs else best.ms
                        val mb = if (best.speedMbps > 0) "，${"%.1f".format(best.speedMbps / 8)} MB/s" else ""
                        nodeMessage = "已选择最优线路：${best.node.name}（$ms ms$mb）"
                        ToastCenter.show(nodeMessage)
                    } else {
                        nodeMessage = "所有节点均不可达"
                        ToastCenter.show(nodeMessage, true)
                    }
                    // Runs whether or not a best node was found.
                    loadSite()
                } catch (e: Exception) {
                    error = e.message ?: "测速失败"
                } finally {
                    testingNodes = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun addNode(name: String, url: String) {
        val node = session.addNode(name, url)
        nodes = session.nodes.value
        // A newly added node becomes the selection right away.
        session.selectNode(node.id)
        selectedNodeId = session.selectedNodeId.value
        loadSite()
    }

    fun updateNode(node: NodeConfig) {
        session.updateNode(node)
        nodes = session.nodes.value
    }

    fun removeNode(id: String) {
        session.removeNode(id)
        nodes = session.nodes.value
        // Removing a node can change the session's selection, so the selection is read again.
        selectedNodeId = session.selectedNodeId.value
        loadSite()
    }

    fun setAutoSelect(value: Boolean) {
        autoSelectNode = value
        session.autoSelectNode = value
    }
    /** 非 http 开头的相对路径交给 api 拼成完整地址 */
    fun imageUrl(path: String): String =
        if (path.startsWith("http")) path else repo.api.imageUrl(path)

    /**
     * Has no busy flag. Failures go to the screen's error field, not to ErrorBus. A null site
     * stores an empty site name.
     */
    fun loadSite() {
        safeScope.launch {
            try {
                site = repo.site()
                session.lastServerSite = site?.siteName.orEmpty()
            } catch (e: Exception) { error = e.message ?: "节点连接失败" }
        }
    }

    fun checkUpdate() {
        safeScope.launch {
            try {
                checking = true
                message = ""
                error = ""
                try {
                    // hasUpdate controls both the label and whether the dialog opens. If latest is
                    // missing, the fixed fallback label is used.
                    val result = repo.version("android", 357)
                    version = result
                    latestVersionLabel = when {
                        result.hasUpdate -> result.latest?.versionName ?: "4.6.9"
                        else -> "已是最新"
                    }
                    if (result.hasUpdate) {
                        showVersionDialog = true
                    } else {
                        ToastCenter.show("当前已是最新版本")
                    }
                } catch (e: Exception) {
                    error = e.message ?: "检查更新失败"
                    // The error is kept on screen and also shown as a toast with the true flag.
                    ToastCenter.show(error, true)
                } finally {
                    checking = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * saving is shared with changePassword. message is not cleared at the start, so an earlier
     * success text stays until replaced.
     */
    fun saveProfile(nickname: String, email: String, avatarColor: String) {
        safeScope.launch {
            try {
                saving = true
                error = ""
                try {
                    repo.updateProfile(nickname, email, avatarColor)
                    message = "资料已更新"
                } catch (e: Exception) { error = e.message ?: "保存失败" } finally { saving = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun changePassword(old: String, new: String) {
        safeScope.launch {
            try {
                saving = true
                error = ""
                try {
                    repo.changePassword(old, new)
                    message = "密码已修改"
                } catch (e: Exception) { error = e.message ?: "修改失败" } finally { saving = false }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun dismissVersionDialog() { showVersionDialog = false }

    /**
     * latestVersionLabel and the dialog flag are left untouched.
     */
    fun clearMessage() {
        message = ""
        nodeMessage = ""
        error = ""
    }
}
