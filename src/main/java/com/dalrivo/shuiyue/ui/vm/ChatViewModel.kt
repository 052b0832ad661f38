/*
 * Holds the screen state of one conversation and drives it through a Repository: load fills the
 * conversation, messages and model list, and each user action launches a coroutine that calls the
 * repository and writes the result back into Compose state. Sending and regenerating share one
 * streaming path: beginStream resets private buffers, every JSON event from the repository goes
 * through handleEvent, which updates those buffers and publishes a snapshot into streaming, and a
 * done event moves the finished message into messages. When a stream call throws,
 * recoverPendingReply polls the server so a reply finished there still appears. Outcomes are
 * mostly reported through error or info, with ErrorBus catching exceptions outside the inner
 * handlers.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.CharacterCard
import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Message
import com.dalrivo.shuiyue.data.ModelInfo
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SaveSlot
import com.dalrivo.shuiyue.ui.components.ToastCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * conversationId is fixed for the life of this view model, and every repository call that takes a
 * conversation id is given this one.
 */
class ChatViewModel(internal val repo: Repository, private val conversationId: Long) : ViewModel() {
    /**
     * Stays null until load succeeds, or when the server detail carries no conversation.
     */
    var conversation by mutableStateOf<Conversation?>(null); private set
    var appDetail by mutableStateOf<AppItem?>(null); private set
    val messages: SnapshotStateList<Message> = mutableStateListOf<Message>()
    var models by mutableStateOf<List<ModelInfo>>(emptyList()); private set
    var selectedModelId by mutableStateOf<Long?>(null); private set
    /**
     * Defaults to "story" and is replaced from the conversation on load; changeMode and
     * updateConversation change it afterwards.
     */
    var mode by mutableStateOf("story"); private set
    var loading by mutableStateOf(true); private set
    /**
     * Cleared by load, beginStream and clearError; the internal setter lets other code in the
     * module write it too.
     */
    var error by mutableStateOf(""); internal set
    /**
     * active gates send, regenerate, resend and regenerateFrom, so only one reply streams at a
     * time.
     */
    var streaming by mutableStateOf(StreamingUi()); private set
    var characters by mutableStateOf<List<CharacterCard>>(emptyList()); private set
    var saves by mutableStateOf<List<SaveSlot>>(emptyList()); private set
    /**
     * True only while rewindTo, repair, summarize or restoreSave is waiting on the server.
     */
    var busy by mutableStateOf(false); private set
    /**
     * Carries success notices, but rateApp and commentApp also write their failure messages here
     * instead of into error.
     */
    var info by mutableStateOf(""); private set
    // 当前选中的模型（输入栏胶囊显示其名称）
    val activeModel: StateFlow<ModelInfo?> = snapshotFlow { models.firstOrNull { it.id == selectedModelId } }
        .stateIn(safeScope, SharingStarted.Eagerly, null)

    /**
     * Working buffers changed only by beginStream and handleEvent; the UI sees them only through
     * the copies publishStream puts into streaming.
     */
    private val streamSegments = mutableListOf<StreamSegment>()
    private val streamRaw = StringBuilder()
    private val streamOptions = mutableListOf<String>()
    /**
     * A var because beginStream and the reset event swap in a fresh builder instead of clearing
     * this one.
     */
    private var streamReasoning = StringBuilder()

    val convId: Long get() = conversationId
    /**
     * Read-through getters: each read goes to repo.session, so nothing is cached here.
     */
    val showNarration: Boolean get() = repo.session.showNarration
    val contentWidth: Float get() = repo.session.contentWidth
    val lineSpacing: Float get() = repo.session.lineSpacing

    /**
     * load runs once at construction; it can be called again to refresh everything.
     */
    init { load() }

    /**
     * Success requires the ok entry's toString to be exactly true; the message entry has
     * surrounding double quotes trimmed, and an absent message gives the fixed connection-failed
     * text. If the call throws, onResult gets false and the exception message instead.
     */
    fun testModel(id: Long, onResult: (Boolean, String) -> Unit) {
        safeScope.launch {
            try {
                val res = repo.testModel(id)
                val ok = res["ok"]?.toString() == "true"
                val msg = if (ok) "请求成功"
                else "请求失败：" + (res["message"]?.toString()?.trim('"') ?: "连接失败")
                onResult(ok, msg)
            } catch (e: Exception) {
                onResult(false, e.message ?: "连接失败")
            }
        }
    }

    /**
     * The steps run in order, so if repo.models throws, the conversation and messages are already
     * shown, error is set and models keeps its previous list. A failed app lookup is swallowed and
     * leaves appDetail null.
     */
    fun load() {
        safeScope.launch {
            try {
                loading = true; error = ""
                try {
                    val detail = repo.conversation(conversationId)
                    conversation = detail.conversation
                    mode = detail.conversation?.mode ?: "story"
                    selectedModelId = detail.conversation?.modelId
                    messages.clear(); messages.addAll(detail.messages)
                    appDetail = detail.conversation?.appId?.let { runCatching { repo.app(it) }.getOrNull() }
                    val modelResp = repo.models()
                    models = modelResp.models
                    // Fallback chain for the model: the conversation's own model, then the server
                    // default, then the first listed model. Example: modelId null, defaultModelId
                    // null, models with ids 7 and 9 gives 7.
                    if (selectedModelId == null) selectedModelId = modelResp.defaultModelId ?: modelResp.models.firstOrNull()?.id
                } catch (e: Exception) {
                    error = e.message ?: "加载会话失败"
                } finally {
                    loading = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * Optimistic: the local choice changes at once and a failed server update is ignored, so local
     * and server can differ.
     */
    fun setModel(id: Long) {
        selectedModelId = id
        safeScope.launch { runCatching { repo.updateConversation(conversationId, mapOf("modelId" to id)) } }
    }
    /**
     * Like setModel, but on success the conversation is replaced by the server's returned copy.
     */
    fun changeMode(value: String) {
        mode = value
        safeScope.launch { runCatching { repo.updateConversation(conversationId, mapOf("mode" to value))?.let { conversation = it } } }
    }

    /**
     * Text that is blank after trimming, or a call while a reply is streaming, does nothing.
     * handleEvent runs inside the repository callback on Dispatchers.IO, so stream state is
     * written from there.
     */
    fun send(text: String) {
        val content = text.trim()
        if (content.isEmpty() || streaming.active) return
        safeScope.launch(Dispatchers.IO) {
            try {
                beginStream()
                try {
                    repo.chat(conversationId, content, selectedModelId, mode) { handleEvent(it) }
                } catch (e: Exception) {
                    error = e.message ?: "生成失败"
                    streaming = streaming.copy(active = false)
                    recoverPendingReply()
                } finally {
                    // Ends the stream even when the call returned without a done or error event.
                    if (streaming.active) streaming = streaming.copy(active = false)
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    // 流式请求失败后轮询服务端：助手回复生成完成时填回界面
    private fun recoverPendingReply() {
        // Polls at most 24 times, 3000 ms apart, so up to 72 seconds. A round succeeds when the
        // server's last message is an assistant message whose id differs from the local last one;
        // for example local last is user message 41 and server last is assistant 42, so the whole
        // list is replaced and a toast shown.
        safeScope.launch(Dispatchers.IO) {
            try {
                repeat(24) {
                    delay(3000)
                    // return@launch ends the whole polling loop, so one failed fetch or an empty
                    // server history stops recovery silently.
                    val detail = runCatching { repo.conversation(conversationId) }.getOrNull() ?: return@launch
                    val last = detail.messages.lastOrNull() ?: return@launch
                    if (last.role == "assistant" && (messages.lastOrNull()?.id != last.id)) {
                        messages.clear(); messages.addAll(detail.messages)
                        error = ""
                        ToastCenter.show("回复已生成完成")
                        return@launch
                    }
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * The rewind keeps the message list the server returns, and regenerate then works from that
     * list's last message.
     */
    fun regenerateFrom(message: Message) {
        if (streaming.active) return
        safeScope.launch {
            runCatching {
                val detail = repo.rewind(conversationId, message.id, true)
                messages.clear(); messages.addAll(detail)
            }.onFailure { error = it.message ?: "回溯失败"; return@launch }
            // Regeneration runs only after the rewind succeeded.
            regenerate()
        }
    }

    /**
     * An empty list returns at once. A trailing assistant message is removed locally right away
     * and deleted on the server in its own coroutine with failures ignored; that delete and the
     * new regenerate request are not ordered against each other.
     */
    fun regenerate() {
        if (streaming.active) return
        val last = messages.lastOrNull() ?: return
        if (last.role == "assistant") {
            messages.removeAt(messages.lastIndex)
            safeScope.launch { runCatching { repo.deleteMessage(last.id) } }
        }
        safeScope.launch(Dispatchers.IO) {
            try {
                beginStream()
                try {
                    repo.regenerate(conversationId, selectedModelId, mode) { handleEvent(it) }
                } catch (e: Exception) {
                    error = e.message ?: "重新生成失败"
                    streaming = streaming.copy(active = false)
                    recoverPendingReply()
                } finally {
                    if (streaming.active) streaming = streaming.copy(active = false)
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * Marks the stream inactive right away; the partial segments stay in streaming until the next
     * beginStream or a done event.
     */
    fun stop() { repo.stopStream(); streaming = streaming.copy(active = false) }

    /**
     * Also clears error, and stamps startedAt with the wall clock in milliseconds.
     */
    private fun beginStream() {
        streamSegments.clear(); streamRaw.clear(); streamOptions.clear()
        streamReasoning = StringBuilder(); error = ""
        streaming = StreamingUi(active = true, startedAt = System.currentTimeMillis())
    }

    /**
     * Events without a string type, and unknown types, are ignored.
     */
    private fun handleEvent(evt: JsonObject) {
        val type = evt["type"]?.jsonPrimitive?.contentOrNull ?: return
        when (type) {
            "user_message" -> {
                val msg = decodeMessage(evt["message"] as? JsonObject)
                // Adding only when the id is absent keeps a repeated user_message event from
                // duplicating the message.
                if (msg != null && messages.none { it.id == msg.id }) messages.add(msg)
            }
            "reasoning" -> {
                // Missing text appends nothing; streaming is updated directly here without a full
                // publishStream.
                streamReasoning.append(evt["text"]?.jsonPrimitive?.contentOrNull ?: "")
                streaming = streaming.copy(reasoning = streamReasoning.toString())
            }
            "segment_start" -> {
                // Without an integer index the event is dropped. kind defaults to narration, and
                // the color field is stored as tone. Replacing the slot drops any text already
                // delivered to that index.
                val i = evt["index"]?.jsonPrimitive?.intOrNull ?: return
                val seg = StreamSegment(
                    kind = evt["kind"]?.jsonPrimitive?.contentOrNull ?: "narration",
                    speaker = evt["speaker"]?.jsonPrimitive?.contentOrNull ?: "",
                    gender = evt["gender"]?.jsonPrimitive?.contentOrNull ?: "",
                    tone = evt["color"]?.jsonPrimitive?.contentOrNull ?: "",
                )
                // Pads with empty segments so index i exists: index 2 on an empty list adds three
                // entries, then slot 2 is replaced.
                while (streamSegments.size <= i) streamSegments.add(StreamSegment())
                streamSegments[i] = seg
                publishStream()
            }
            "delta" -> {
                val i = evt["index"]?.jsonPrimitive?.intOrNull ?: return
                val text = evt["text"]?.jsonPrimitive?.contentOrNull ?: ""
                while (streamSegments.size <= i) streamSegments.add(StreamSegment())
                // Text goes to the segment at its index and also onto streamRaw, which keeps
                // arrival order regardless of index: delta 1 "a" then delta 0 "b" gives raw "ab"
                // but segments "b", "a".
                streamSegments[i] = streamSegments[i].copy(text = streamSegments[i].text + text)
                streamRaw.append(text)
                publishStream()
            }
            "options_final" -> {
                // Replaces all options at once; an element whose content is JSON null becomes an
                // empty string.
                val arr = evt["options"] as? JsonArray ?: return
                streamOptions.clear()
                arr.forEach { streamOptions.add(it.jsonPrimitive.contentOrNull ?: "") }
                publishStream()
            }
            "done" -> {
                // Any message with the same id is removed and the decoded one appended, so the
                // final version sits last exactly once. messageCount is taken from the local list
                // size. streaming is reset to defaults even when the message fails to decode,
                // which drops the live segments.
                val msg = decodeMessage(evt["message"] as? JsonObject)
                if (msg != null) {
                    messages.removeAll { it.id == msg.id }
                    messages.add(msg)
                    conversation = conversation?.copy(messageCount = messages.size, updatedAt = msg.createdAt, lastMessageAt = msg.createdAt)
                }
                streaming = StreamingUi()
            }
            "reset" -> {
                // Empties the buffers but leaves active and startedAt as they were, so the stream
                // continues from scratch.
                streamSegments.clear(); streamRaw.clear(); streamOptions.clear(); streamReasoning = StringBuilder()
                publishStream()
            }
            "error" -> {
                // Ends the stream but leaves the partial segments visible; unlike a thrown
                // exception, this path starts no recovery polling.
                error = evt["message"]?.jsonPrimitive?.contentOrNull ?: "生成失败"
                streaming = streaming.copy(active = false)
            }
            "option_delta" -> {
                // 建议选项的逐字增量，按序号追加
                val i = evt["index"]?.jsonPrimitive?.intOrNull ?: return
                // Pads with empty strings up to the index: index 1 on an empty list gives "" and
                // then the text.
                val text = evt["text"]?.jsonPrimitive?.contentOrNull ?: ""
                while (streamOptions.size <= i) streamOptions.add("")
                streamOptions[i] = streamOptions[i] + text
                publishStream()
            }
        }
    }

    /**
     * toList and toString take copies, so the published state does not change when the buffers
     * change later; active and startedAt are kept by copy.
     */
    private fun publishStream() {
        streaming = streaming.copy(
            segments = streamSegments.toList(),
            options = streamOptions.toList(),
            reasoning = streamReasoning.toString(),
            raw = streamRaw.toString(),
        )
    }

    /**
     * A null object returns null through the non-local return, and a failed decode also yields
     * null.
     */
    private fun decodeMessage(obj: JsonObject?): Message? =
        runCatching { repo.api.json.decodeFromJsonElement(Message.serializer(), obj ?: return null) }.getOrNull()

    /**
     * The local list changes only on success and only if a message with that id is still present.
     */
    fun editMessage(message: Message, content: String) {
        safeScope.launch {
            runCatching { repo.updateMessage(message.id, content) }
                .onSuccess { updated ->
                    val idx = messages.indexOfFirst { it.id == message.id }
                    if (idx >= 0) messages[idx] = updated
                }
                .onFailure { error = it.message ?: "编辑失败" }
        }
    }

    // 重发一条用户消息：先回溯掉它（含其后内容），再以原文重新发送
    fun resend(m: Message) {
        // Rewinds the message away, then sends its original text through send, whose blank and
        // streaming checks still apply.
        if (streaming.active) return
        safeScope.launch {
            try {
                val kept = repo.rewind(conversationId, m.id, true)
                messages.clear(); messages.addAll(kept)
            } catch (e: Exception) {
                error = e.message ?: "重发失败"; return@launch
            }
            send(m.content)
        }
    }

    /**
     * The message leaves the local list only after the server delete succeeds.
     */
    fun deleteMessage(message: Message) {
        safeScope.launch {
            try {
                repo.deleteMessage(message.id); messages.removeAll { it.id == message.id }
            } catch (e: Exception) {
                error = e.message ?: "删除失败"
            }
        }
    }

    /**
     * onCreated runs only when the repository returns a branch; failures go to ErrorBus rather
     * than error.
     */
    fun branchFrom(message: Message, onCreated: (Long) -> Unit) {
        safeScope.launch {
            try {
                repo.branchConversation(conversationId, message.id)?.let { onCreated(it.id) }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /** 以同一应用新开会话，成功后回调新会话 id */
    fun newConversation(appId: Long, modelId: Long?, onCreated: (Long) -> Unit) {
        // forceNew asks for a fresh conversation; onCreated runs only if one is returned.
        safeScope.launch {
            try {
                repo.startAppChat(
                    id = appId, modelId = modelId,
                    forceNew = true,
                )?.let { c -> onCreated(c.id) }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * The local list is replaced by whatever the server keeps; info is set only on success.
     */
    fun rewindTo(message: Message, inclusive: Boolean = true) {
        safeScope.launch {
            try {
                busy = true
                try {
                    val kept = repo.rewind(conversationId, message.id, inclusive)
                    messages.clear(); messages.addAll(kept)
                    info = "已回溯到该节点"
                } catch (e: Exception) {
                    error = e.message ?: "回溯失败"
                } finally {
                    busy = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * If the repository returns null, the list is left alone but info still reports the formatting
     * as done.
     */
    fun repair(message: Message) {
        safeScope.launch {
            try {
                busy = true
                try {
                    repo.repairMessage(message.id, selectedModelId)?.let { updated ->
                        val idx = messages.indexOfFirst { it.id == message.id }
                        if (idx >= 0) messages[idx] = updated
                    }
                    info = "格式已整理"
                } catch (e: Exception) {
                    error = e.message ?: "整理失败"
                } finally {
                    busy = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    /**
     * modelId is applied only when its value is a Long: mapOf("modelId" to 5L) changes
     * selectedModelId, while the Int literal 5 does not.
     */
    fun updateConversation(fields: Map<String, Any?>) {
        safeScope.launch {
            try {
                // The local mode is overwritten from the server only when this update included
                // "mode"; a model picked in the settings becomes the one the chat uses.
                repo.updateConversation(conversationId, fields)?.let { conversation = it; if (fields.containsKey("mode")) mode = it.mode; (fields["modelId"] as? Long)?.let { id -> selectedModelId = id } }
                // Set whether or not a conversation came back.
                info = "已保存"
            } catch (e: Exception) {
                error = e.message ?: "保存失败"
            }
        }
    }

    /**
     * The summary is stored locally on a copy; if conversation is null it stays null.
     */
    fun summarize() {
        safeScope.launch {
            try {
                busy = true
                try {
                    val summary = repo.summarize(conversationId, selectedModelId)
                    conversation = conversation?.copy(memory = summary)
                    info = "前情已归纳为长期记忆"
                } catch (e: Exception) {
                    error = e.message ?: "归纳失败"
                } finally {
                    busy = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }

    fun loadCharacters() {
        // Failures are silent and the previous list is kept.
        safeScope.launch { runCatching { characters = repo.characters() } }
    }
    fun addCharacters(ids: List<Long>) {
        // An empty selection makes no request.
        if (ids.isEmpty()) return
        safeScope.launch {
            try {
                val names = repo.addCharactersToConversation(conversationId, ids)
                conversation = conversation?.copy(persona = names)
                info = "角色已加入本剧情"
            } catch (e: Exception) {
                error = e.message ?: "加入失败"
            }
        }
    }

    fun loadSaves() {
        safeScope.launch { runCatching { saves = repo.saves(conversationId) } }
    }
    fun createSave(name: String) {
        safeScope.launch {
            try {
                // A blank name becomes 存档 plus the current milliseconds. loadSaves launches
                // separately, so info is set before the list refreshes.
                repo.createSave(conversationId, name.ifBlank { "存档 ${System.currentTimeMillis()}" }); loadSaves(); info = "已存档"
            } catch (e: Exception) {
                error = e.message ?: "存档失败"
            }
        }
    }
    /**
     * Only conversation and messages are replaced from the restored detail.
     */
    fun restoreSave(id: Long) {
        safeScope.launch {
            try {
                busy = true
                try {
                    val detail = repo.restoreSave(id)
                    conversation = detail.conversation
                    messages.clear(); messages.addAll(detail.messages)
                    info = "已读档"
                } catch (e: Exception) {
                    error = e.message ?: "读档失败"
                } finally {
                    busy = false
                }
            } catch (e: Exception) {
                ErrorBus.show(e.message ?: "操作失败")
            }
        }
    }
    fun deleteSave(id: Long) {
        // The list reloads only if the delete succeeded; failures are silent.
        safeScope.launch { runCatching { repo.deleteSave(id); loadSaves() } }
    }

    fun deleteConversation(onDeleted: () -> Unit) {
        safeScope.launch {
            try {
                // onDeleted runs only after the server delete succeeds.
                repo.deleteConversation(conversationId); onDeleted()
            } catch (e: Exception) {
                error = e.message ?: "删除失败"
            }
        }
    }

    fun exportUrl() = repo.exportUrl(conversationId)
    /**
     * Suspends, so callers must be inside a coroutine.
     */
    suspend fun exportMarkdown() = repo.exportMarkdown(conversationId)
    fun clearInfo() { info = "" }
    fun clearError() { error = "" }
    /**
     * An option is sent as an ordinary user message, with the same guards as send.
     */
    fun pickOption(text: String) { send(text) }

    // 对应用评分，成功后刷新应用详情
    fun rateApp(appId: Long, value: Int) {
        safeScope.launch {
            // A null reload keeps the previous appDetail; failures are reported through info.
            runCatching { repo.rateApp(appId, value); appDetail = repo.app(appId) ?: appDetail }
                .onFailure { info = it.message ?: "评分失败" }
        }
    }

    // 自己的头像与对方（应用角色/AI）信息
    fun selfAvatar(): String = repo.session.user.value?.avatarUrl.orEmpty()
    /**
     * Example: characters Lin and Mo, hero Lin. A first user message "hi Mo" gives Mo; with no
     * user message the first non-hero name, Mo, wins; with only Lin, Lin; with no characters, the
     * hero name; with no app, AI. If the message names several characters, list order decides.
     */
    fun peerName(): String {
        val app = appDetail ?: return "AI"
        val chars = app.characters.filter { it.name.isNotBlank() }
        val heroName = app.hero?.get("name")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // 按出场角色定对方：首条用户消息里写了谁名字，谁就是当前正在聊的人。
        val firstMsg = messages.firstOrNull { it.role == "user" }?.content.orEmpty()
        if (firstMsg.isNotBlank()) {
            chars.firstOrNull { firstMsg.contains(it.name) }?.let { return it.name }
        }
        // 否则取与主角不同名的角色，再退回首个角色或主角名
        chars.firstOrNull { it.name != heroName }?.let { return it.name }
        chars.firstOrNull()?.name?.let { return it }
        if (heroName.isNotBlank()) return heroName
        return "AI"
    }
    /**
     * Empty when appDetail is not loaded.
     */
    fun peerAvatar(): String = appDetail?.coverUrl.orEmpty()
    // 发表应用评论（文字 + 星级打分 stars）
    fun commentApp(appId: Long, stars: Int, content: String, onDone: () -> Unit = {}) {
        safeScope.launch {
            runCatching {
                // appDetail changes only if the response carries the app, but onDone runs on any
                // success.
                repo.commentApp(appId, stars, content).app?.let { appDetail = it }
            }.onSuccess { onDone() }.onFailure { info = it.message ?: "发布失败" }
        }
    }
}
