/*
 * Holds the agent list plus loading, saving and error flags as Compose state, filling them from
 * Repository calls each launched on safeScope. load replaces the whole list, while create, update
 * and delete patch the in-memory list from the repository's result instead of reloading; post
 * sends a message and then reloads. Failures become the error text, and callbacks hand results
 * back to the caller.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.launch

class AgentsViewModel(private val repo: Repository) : ViewModel() {
    var agents by mutableStateOf<List<Agent>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var saving by mutableStateOf(false); private set

    fun load() {
        safeScope.launch {
            // Anything escaping the inner handling goes to the global error bus
            try {
                loading = true; error = ""
                // A repository failure only sets error; the outer catch sees only what escapes
                // this block.
                try { agents = repo.agents() } catch (e: Exception) { error = e.message ?: "加载角色失败" }
                finally { loading = false }
            } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    fun create(name: String, avatarUrl: String, persona: String, userCall: String, gender: String, greeting: String, onDone: (Agent?) -> Unit) {
        safeScope.launch {
            try {
                saving = true; error = ""
                try {
                    val a = repo.createAgent(name, avatarUrl, persona, userCall, gender, greeting)
                    // New agents go to the front; a null result leaves the list unchanged but
                    // still reaches onDone.
                    if (a != null) agents = listOf(a) + agents
                    onDone(a)
                } catch (e: Exception) { error = e.message ?: "创建角色失败"; onDone(null) }
                finally { saving = false }
            } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    fun update(id: Long, fields: Map<String, String>, onDone: (Agent?) -> Unit = {}) {
        safeScope.launch {
            try {
                // Unlike create, an earlier error is left in place here.
                saving = true
                try {
                    val u = repo.updateAgent(id, fields)
                    // With ids [1,2,3] and id 2, only the middle entry becomes u.
                    if (u != null) agents = agents.map { if (it.id == id) u else it }
                    onDone(u)
                } catch (e: Exception) { error = e.message ?: "保存失败"; onDone(null) }
                finally { saving = false }
            } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    fun delete(id: Long, onDone: () -> Unit = {}) {
        safeScope.launch {
            // The filter runs only after deleteAgent returns, so a failure keeps the agent listed.
            try { repo.deleteAgent(id); agents = agents.filter { it.id != id } }
            catch (e: Exception) { error = e.message ?: "删除失败" }
            // Runs whether or not the delete succeeded.
            onDone()
        }
    }

    // 角色写贴：把 text 作为一条消息发给该角色，再刷新列表（最近消息、未读）
    fun post(agent: Agent, text: String) {
        safeScope.launch {
            // load starts its own coroutine, so this one does not wait for the refresh.
            try { repo.sendAgentMessage(agent.id, text); load() }
            catch (e: Exception) { error = e.message ?: "发送失败" }
        }
    }

    fun clearError() { error = "" }
}
