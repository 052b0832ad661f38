/*
 * Holds the Compose-observable state for one app's detail screen and updates it through Repository
 * calls. Construction triggers load, which fills app, models and the selected model. Like,
 * favorite, rate and startChat each do nothing until app is non-null. Errors handled inside an
 * action go to error, and anything escaping load or startChat goes to ErrorBus.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.launch

class AppDetailViewModel(private val repo: Repository, private val appId: Long) : ViewModel() {
    var app by mutableStateOf<AppItem?>(null); private set
    var models by mutableStateOf<List<ModelInfo>>(emptyList()); private set
    var selectedModelId by mutableStateOf<Long?>(null); private set
    var loading by mutableStateOf(true); private set
    var busy by mutableStateOf(false); private set
    // 正在创建会话（开始聊天）
    var starting by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var ratingDialog by mutableStateOf(false); private set
    init { load() }
    fun load() {
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    // The default model is chosen first; without one the first listed model is
                    // used, and an empty list leaves the selection null.
                    app = repo.app(appId); val r = repo.models(); models = r.models; selectedModelId = r.defaultModelId ?: r.models.firstOrNull()?.id
                } catch (e: Exception) {
                    error = e.message ?: "加载失败"
                } finally {
                    // Runs on success or failure, so loading never stays true after a completed
                    // attempt.
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }
    fun selectModel(id: Long) { selectedModelId = id }
    /**
     * A response without an app keeps the previous app value unchanged.
     */
    fun toggleLike() { val current = app ?: return; safeScope.launch { try { repo.likeApp(current.id).app?.let { app = it } } catch (e: Exception) { error = e.message ?: "操作失败" } } }
    fun toggleFavorite() { val current = app ?: return; safeScope.launch { try { repo.favoriteApp(current.id).app?.let { app = it } } catch (e: Exception) { error = e.message ?: "操作失败" } } }
    /**
     * The rating dialog closes only after the call succeeds; on failure it stays open with error
     * set.
     */
    fun rate(value: Int) { val current = app ?: return; safeScope.launch { try { repo.rateApp(current.id, value).app?.let { app = it }; ratingDialog = false } catch (e: Exception) { error = e.message ?: "评分失败" } } }
    fun showRating() { ratingDialog = true }
    fun hideRating() { ratingDialog = false }
    fun startChat(onReady: (Long) -> Unit) {
        // Returns without starting anything while the app has not loaded.
        val current = app ?: return
        safeScope.launch {
            try {
                busy = true
                starting = true
                error = ""
                try {
                    val conversation = repo.startAppChat(current.id, current.name, selectedModelId)
                    // A null conversation counts as failure; otherwise the caller receives the new
                    // conversation id.
                    if (conversation != null) onReady(conversation.id) else error = "开聊失败"
                } catch (e: Exception) {
                    error = e.message ?: "开聊失败"
                } finally {
                    // Both flags reset in finally, so the screen leaves its busy state after any
                    // outcome.
                    busy = false
                    starting = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }
}
