/*
 * Holds the character list screen's state as Compose-observable values and drives loading, saving
 * and deleting through the repository. The list loads once on creation. After a successful save
 * the list reloads and the caller's callback runs. A delete trims the list in memory instead of
 * reloading. Repository failures become the error text, and exceptions escaping that handling go
 * to ErrorBus.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.CharacterCard
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.launch

class CharactersViewModel(
    private val repo: Repository,
) : ViewModel() {

    var characters by mutableStateOf<List<CharacterCard>>(emptyList())
        private set

    var loading by mutableStateOf(false)
        private set

    var saving by mutableStateOf(false)
        private set

    /**
     * An empty string means no error; load, save and clearError reset it.
     */
    var error by mutableStateOf("")
        private set

    init {
        load()
    }

    fun load() {
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    characters = repo.characters()
                } catch (e: Exception) {
                    error = e.message ?: "加载失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * A blank name sets the error right away and starts no coroutine, so saving stays false and
     * onDone is never called.
     */
    fun save(id: Long?, name: String, gender: String, persona: String, greeting: String, tags: String, onDone: () -> Unit) {
        if (name.isBlank()) {
            error = "角色名不能为空"
            return
        }
        safeScope.launch {
            try {
                saving = true
                error = ""
                try {
                    repo.saveCharacter(id, name, gender, persona, greeting, tags)
                    // load only launches its own coroutine, so onDone can run before the refreshed
                    // list arrives.
                    load()
                    onDone()
                } catch (e: Exception) {
                    error = e.message ?: "保存失败"
                } finally {
                    saving = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun delete(id: Long) {
        safeScope.launch {
            try {
                repo.deleteCharacter(id)
                // The list is filtered locally rather than reloaded, and only after the repository
                // call returns, so a failed delete leaves it unchanged.
                characters = characters.filter { it.id != id }
            } catch (e: Exception) {
                error = e.message ?: "删除失败"
            }
        }
    }

    fun clearError() {
        error = ""
    }
}
