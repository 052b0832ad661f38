/*
 * Holds the Compose state behind the creation screen: the user's app list, the model list, an
 * AI-generated draft and busy flags for loading, saving, drafting and image upload. The
 * constructor triggers load, and each action method launches a coroutine on safeScope that calls
 * the repository and writes results into these observable properties. Load, save, draft and upload
 * follow one pattern: set a busy flag, clear error, call the repository, store a failure message
 * in error, and reset the flag in finally. An outer catch in those methods forwards anything that
 * escapes to ErrorBus.
 */
package com.dalrivo.shuiyue.ui.vm

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 创建中心：我的应用列表、模型列表与 AI 起草。 */
class CreateViewModel(private val repo: Repository) : ViewModel() {

    var apps by mutableStateOf<List<AppItem>>(emptyList()); private set
    var models by mutableStateOf<List<ModelInfo>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var saving by mutableStateOf(false); private set
    /**
     * An empty string means no error. It is cleared when load, save, generateDraft or uploadImage
     * starts, and by clearError.
     */
    var error by mutableStateOf(""); private set

    /** AI 起草结果：响应中的 draft 对象，缺省时为整个响应。 */
    var draft by mutableStateOf<JsonObject?>(null); private set
    var draftLoading by mutableStateOf(false); private set
    var draftCost by mutableStateOf(0.0); private set
    var uploadingImage by mutableStateOf(false); private set

    /**
     * Fetches the lists at construction, so the UI does not need to request them.
     */
    init { load() }

    fun load() {
        safeScope.launch {
            try {
                loading = true
                error = ""
                try {
                    apps = repo.myApps().apps
                    // Models are fetched only after apps succeed; if myApps throws, models keeps
                    // its previous value.
                    models = repo.models().models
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

    /** 保存应用，成功时回调结果并刷新列表。 */
    fun save(id: Long?, fields: Map<String, Any?>, onSaved: (AppItem) -> Unit) {
        safeScope.launch {
            try {
                saving = true; error = ""
                try {
                    val it = repo.saveMyApp(id, fields)
                    // A null result skips both the callback and the reload, but saving is still
                    // reset in finally.
                    if (it != null) {
                        onSaved(it)
                        // load starts its own coroutine, so the refresh runs separately from this
                        // save.
                        load()
                    }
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

    fun startChat(id: Long, onReady: (Long) -> Unit) {
        safeScope.launch {
            try {
                repo.startAppChat(id)?.let { onReady(it.id) }
            } catch (e: Exception) {
                error = e.message ?: "开聊失败"
            }
        }
    }

    fun delete(id: Long) {
        safeScope.launch {
            try {
                // The local list is filtered only after deleteMyApp returns without throwing, so
                // no full reload is needed.
                repo.deleteMyApp(id); apps = apps.filterNot { it.id == id }
            } catch (e: Exception) {
                error = e.message ?: "删除失败"
            }
        }
    }

    fun testModel(id: Long, onResult: (ok: Boolean, message: String) -> Unit) {
        safeScope.launch {
            try {
                val r = repo.testModel(id)
                // Success requires the ok entry's text to be exactly true; a missing entry counts
                // as failure.
                val ok = r["ok"]?.toString() == "true"
                // Surrounding double quotes are trimmed from the message, and a missing message
                // falls back to the connection-failure text.
                val msg = if (ok) "请求成功" else "请求失败：" + (r["message"]?.toString()?.trim('"') ?: "连接失败")
                onResult(ok, msg)
            } catch (e: Exception) {
                val msg = e.message ?: "连接失败"
                ErrorBus.show(msg)
                // The callback also fires on exceptions, so the caller gets a result on either
                // path.
                onResult(false, msg)
            }
        }
    }

    fun generateDraft(brief: String, modelId: Long?) {
        // A blank brief returns without touching state or sending a request.
        if (brief.isBlank()) return
        safeScope.launch {
            try {
                draftLoading = true; error = ""
                try {
                    val root = repo.aiDraft(brief, modelId)
                    // For a response like {"draft":{...},"cost":0.02}, draft becomes the inner
                    // object and draftCost becomes 0.02. If draft is absent or is not an object,
                    // the whole response is used.
                    draft = (root["draft"] as? JsonObject) ?: root
                    // A missing, non-primitive or non-numeric cost yields 0.0.
                    draftCost = (root["cost"] as? JsonPrimitive)
                        ?.content?.toDoubleOrNull() ?: 0.0
                } catch (e: Exception) {
                    error = e.message ?: "生成失败"
                    ErrorBus.show(e.message ?: "AI 生成失败")
                } finally {
                    draftLoading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun uploadImage(context: Context, uri: Uri, onUrl: (String) -> Unit) {
        safeScope.launch {
            try {
                uploadingImage = true; error = ""
                try {
                    val bytes = withContext(Dispatchers.IO) {
                        // A null stream becomes an empty array, which the next check turns into a
                        // read failure.
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                    }
                    if (bytes.isEmpty()) throw IllegalStateException("图片读取失败")
                    // A missing MIME type defaults to image/jpeg. The extension is matched by
                    // substring: image/png gives png, image/webp gives webp, anything else gives
                    // jpg.
                    val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
                    val ext = when {
                        contentType.contains("png") -> "png"
                        contentType.contains("webp") -> "webp"
                        else -> "jpg"
                    }
                    // The millisecond timestamp gives a name such as cover-1700000000000.png.
                    val filename = "cover-${System.currentTimeMillis()}.$ext"
                    // The bytes are sent as single-line Base64, and whatever string the repository
                    // returns is passed to onUrl.
                    onUrl(repo.uploadImage(filename, Base64.encodeToString(bytes, Base64.NO_WRAP)))
                } catch (e: Exception) {
                    error = e.message ?: "图片上传失败"
                } finally {
                    uploadingImage = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun imageUrl(path: String): String = repo.imageUrl(path)

    /**
     * Only draft is reset; draftCost keeps its last value.
     */
    fun clearDraft() { draft = null }

    fun clearError() { error = "" }
}
