/*
 * Holds the chat list screen's observable state and fetches conversations from the repository
 * using the current query and archived filter. Pin, rename and archive write one field, then call
 * load() again. Delete and create only patch the in-memory list. Failures become text in error,
 * with a fixed fallback message when the exception has none.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository

import kotlinx.coroutines.launch

class ChatListViewModel(private val repo: Repository) : ViewModel() {
    /**
     * Compose state with private setters, so the UI only reads these and only the methods below
     * change them.
     */
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var query by mutableStateOf(""); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var archived by mutableStateOf(false); private set

    /**
     * The first fetch runs on construction, with an empty query and archived false.
     */
    init { load() }

    fun load() {
        safeScope.launch {
            try {
                // The previous error is cleared before each fetch, and the finally block ensures
                // loading never stays true after a failure.
                loading = true; error = ""
                try {
                    conversations = repo.conversations(query, archived)
                } catch (e: Exception) {
                    error = e.message ?: "加载失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                // Anything failing outside the load itself goes to the global error bus
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * This only stores the text, and nothing is fetched until search() runs.
     */
    fun updateQuery(value: String) { query = value }
    fun search() = load()
    /**
     * Switching the filter refetches with whatever query is currently stored.
     */
    fun switchArchived(value: Boolean) { archived = value; load() }

    fun togglePin(conv: Conversation) {
        safeScope.launch {
            try {
                // This sends the negation of the passed snapshot's flag, so a stale conv flips
                // relative to its own value, not the stored one.
                repo.updateConversation(conv.id, mapOf("pinned" to !conv.pinned)); load()
            } catch (e: Exception) { error = e.message ?: "操作失败" }
        }
    }

    fun rename(conv: Conversation, title: String) {
        safeScope.launch {
            try {
                repo.updateConversation(conv.id, mapOf("title" to title)); load()
            } catch (e: Exception) { error = e.message ?: "重命名失败" }
        }
    }

    fun archive(conv: Conversation) {
        safeScope.launch {
            try {
                repo.updateConversation(conv.id, mapOf("archived" to !conv.archived)); load()
            } catch (e: Exception) { error = e.message ?: "操作失败" }
        }
    }

    fun delete(conv: Conversation) {
        safeScope.launch {
            try {
                repo.deleteConversation(conv.id)
                // The item is removed locally by id, without a reload.
                conversations = conversations.filter { it.id != conv.id }
            } catch (e: Exception) { error = e.message ?: "删除失败" }
        }
    }

    fun createConversation(mode: String, onReady: (Long) -> Unit) {
        safeScope.launch {
            try {
                val created = repo.createConversation(mode = mode)
                // The new item is prepended, then onReady receives its id; onReady is skipped if
                // creation throws.
                conversations = listOf(created) + conversations; onReady(created.id)
            } catch (e: Exception) { error = e.message ?: "创建失败" }
        }
    }
}
