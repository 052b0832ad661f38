// Stand-in for the app's backend, written for development and tests (not the real server).
// Story chat: a conversation's detail and settings, its messages, saves, rewind, summary, branch, export,
// and the chat / regenerate streams. The "AI" is a stand-in: it answers from the user's text and the story's cast.
package backend

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

private val MODES = setOf("story", "roleplay", "group", "chat")

fun chatRoutes(r: Router) {
    r.post("/api/conversations") { q ->
        val u = q.user()
        val mode = q.str("mode").ifEmpty { "story" }
        if (mode !in MODES) throw ApiError(400, "bad_mode", "模式不存在")
        val m = q.model(q.str("modelId"))
        val c = q.store.newConversation(u, q.str("title").ifEmpty { "新的剧情" })
        c.mode = mode
        c.persona = q.str("persona")
        c.systemPrompt = q.str("systemPrompt")
        c.setModel(m)
        obj("conversation" to c.toJson())
    }

    r.get("/api/conversations/{id}") { q -> detail(q.conversation()) }

    // Records tab (pin, rename, archive) and the chat settings. Checked first, so a refused request changes nothing.
    r.patch("/api/conversations/{id}") { q ->
        val c = q.conversation()
        val has = { k: String -> q.body.containsKey(k) }
        if (has("title") && q.str("title").isEmpty()) throw ApiError(400, "bad_request", "标题不能为空")
        if (has("mode") && q.str("mode") !in MODES) throw ApiError(400, "bad_mode", "模式不存在")
        if (listOf("pinned", "archived").any { has(it) && q.bool(it) == null }) throw ApiError(400, "bad_request", "取值无效")
        val m = if (has("modelId")) q.model(q.str("modelId")) else null
        if (has("title")) c.title = q.str("title")
        if (has("mode")) c.mode = q.str("mode")
        m?.let { c.setModel(it) }
        q.bool("pinned")?.let { c.pinned = it }
        q.bool("archived")?.let { c.archived = it }
        if (has("persona")) c.persona = q.str("persona")
        if (has("systemPrompt")) c.systemPrompt = q.str("systemPrompt")
        if (has("plot")) c.plot = q.str("plot")
        if (has("bonds")) c.bonds = q.str("bonds")
        if (has("memory")) c.memory = q.str("memory")
        c.updatedAt = System.currentTimeMillis()
        obj("conversation" to c.toJson())
    }

    r.delete("/api/conversations/{id}") { q ->
        val c = q.conversation()
        q.store.conversations.remove(c.id)
        q.store.saves.values.removeAll { it.conversationId == c.id }
        obj("ok" to true)
    }

    r.delete("/api/conversations/{id}/messages") { q ->
        val c = q.conversation()
        c.messages.clear()
        c.touch()
        obj("ok" to true)
    }

    r.get("/api/conversations/{id}/export") { q ->
        val c = q.conversation()
        Reply(200, "text/markdown; charset=utf-8", markdown(c, q.user().nickname).toByteArray())
    }

    r.post("/api/conversations/{id}/chat") { q ->
        val c = q.conversation()
        val content = chatContent(q)
        chat(q, c, content)
    }

    // Without a conversation: a new one titled after the message.
    r.post("/api/chat") { q ->
        val u = q.user()
        val content = chatContent(q)
        val mode = q.str("mode").ifEmpty { "story" }
        if (mode !in MODES) throw ApiError(400, "bad_mode", "模式不存在")
        val m = q.model(q.str("modelId"))
        val c = q.store.newConversation(u, content.take(16))
        c.mode = mode
        c.setModel(m)
        chat(q, c, content)
    }

    // Replaces the last reply: the assistant messages after the last user message go, and that message is answered again.
    r.post("/api/conversations/{id}/regenerate") { q ->
        val c = q.conversation()
        val mode = replyMode(q, c)
        val modelName = replyModel(q, c)
        val last = c.messages.indexOfLast { it.role == "user" }
        if (last >= 0) c.messages.subList(last + 1, c.messages.size).removeAll { it.role == "assistant" }
        reply(q.store, c, c.messages.getOrNull(last)?.content.orEmpty(), mode, modelName, null)
    }

    // Keeps the messages before `messageId`, and that one too when `inclusive` is false.
    r.post("/api/conversations/{id}/rewind") { q ->
        val c = q.conversation()
        val at = c.indexOf(q.str("messageId"))
        val keep = if (q.bool("inclusive") == false) at + 1 else at
        val removed = c.messages.size - keep
        c.messages.subList(keep, c.messages.size).clear()
        c.touch()
        obj("ok" to true, "removed" to removed, "messages" to c.messages.map { it.toJson() })
    }

    // The memory: the last few messages in one line each.
    r.post("/api/conversations/{id}/summarize") { q ->
        val c = q.conversation()
        if (q.body.containsKey("modelId")) q.model(q.str("modelId"))
        if (c.messages.isEmpty()) throw ApiError(400, "nothing_to_summarize", "还没有可以归纳的对话")
        val recent = c.messages.takeLast(6)
        c.memory = "前情提要（最近 ${recent.size} 条）：\n" + recent.joinToString("\n") { m ->
            val text = m.content.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
            (if (m.role == "user") "- 你：" else "- ") + if (text.length > 60) text.take(60) + "…" else text
        }
        c.updatedAt = System.currentTimeMillis()
        obj("memory" to c.memory, "conversation" to c.toJson())
    }

    // A new conversation with the same settings and copies of the messages up to `messageId`.
    r.post("/api/conversations/{id}/branch") { q ->
        val c = q.conversation()
        val at = c.indexOf(q.str("messageId"))
        val b = q.store.newConversation(q.user(), "${c.title}（分支）")
        b.appId = c.appId; b.appName = c.appName; b.coverUrl = c.coverUrl; b.modelId = c.modelId; b.modelName = c.modelName
        b.mode = c.mode; b.persona = c.persona; b.systemPrompt = c.systemPrompt; b.memory = c.memory; b.bonds = c.bonds
        b.plot = c.plot
        c.messages.take(at + 1).forEach { q.store.copyMessage(b, it) }
        obj("conversation" to b.toJson())
    }

    r.get("/api/conversations/{id}/saves") { q ->
        val c = q.conversation()
        obj("saves" to q.store.saves.values.filter { it.conversationId == c.id }.sortedByDescending { it.id }.map { it.toJson() })
    }

    // Snapshots the messages up to `messageId` (0 = all of them).
    r.post("/api/conversations/{id}/saves") { q ->
        val c = q.conversation()
        val id = q.str("messageId")
        val upTo = if (id.isEmpty() || id == "0") c.messages.size else c.indexOf(id) + 1
        val s = q.store.newSave(c, q.str("name").ifEmpty { "存档" }, q.str("note"), c.messages.take(upTo).map { it.copy() })
        obj("save" to s.toJson())
    }

    r.delete("/api/saves/{id}") { q ->
        q.store.saves.remove(q.save().id)
        obj("ok" to true)
    }

    // Puts the snapshot back in place of the conversation's messages.
    r.post("/api/saves/{id}/restore") { q ->
        val s = q.save()
        val c = q.store.conversations.getValue(s.conversationId)
        c.messages.clear()
        c.messages += s.messages.map { it.copy() }
        c.touch()
        detail(c)
    }

    r.patch("/api/messages/{id}") { q ->
        val (c, m) = q.message()
        val segments = (q.body["segments"] as? JsonArray)?.map { e ->
            val s = e as? JsonObject ?: throw ApiError(400, "bad_request", "段落格式无效")
            segment(s.text("kind").ifEmpty { "narration" }, s.text("speaker"), s.text("text"), s.text("gender"))
        }
        val options = (q.body["options"] as? JsonArray)?.map {
            (it as? JsonPrimitive)?.content ?: throw ApiError(400, "bad_request", "选项格式无效")
        }
        if (q.body.containsKey("content") && q.str("content").isEmpty()) throw ApiError(400, "bad_request", "消息内容不能为空")
        if (q.body.containsKey("content")) m.content = q.str("content")
        segments?.let {
            m.segments = it
            if (!q.body.containsKey("content")) m.content = contentOf(it)
        }
        options?.let { m.options = it }
        c.updatedAt = System.currentTimeMillis()
        obj("message" to m.toJson())
    }

    r.delete("/api/messages/{id}") { q ->
        val (c, m) = q.message()
        c.messages.remove(m)
        c.touch()
        obj("ok" to true)
    }

    // Tidies the format: trims the lines, drops blank ones; an assistant reply is split again into
    // narration and "名字：台词" speech.
    r.post("/api/messages/{id}/repair") { q ->
        val (c, m) = q.message()
        if (q.body.containsKey("modelId")) q.model(q.str("modelId"))
        val lines = m.content.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (m.role == "assistant") {
            m.segments = resegment(lines)
            m.content = contentOf(m.segments)
        } else m.content = lines.joinToString("\n")
        c.updatedAt = System.currentTimeMillis()
        obj("message" to m.toJson())
    }
}

// ---- lookups ----

/** The caller's `{id}` conversation; 404 for a missing one or another user's. */
private fun Req.conversation(): ConvRec {
    val u = user()
    return param("id").toLongOrNull()?.let { store.conversations[it] }?.takeIf { it.userId == u.id }
        ?: throw ApiError(404, "not_found", "会话不存在")
}

/** The caller's `{id}` message with its conversation. */
private fun Req.message(): Pair<ConvRec, MsgRec> {
    val u = user()
    val id = param("id").toLongOrNull()
    for (c in store.conversations.values) {
        if (c.userId != u.id) continue
        c.messages.firstOrNull { it.id == id }?.let { return c to it }
    }
    throw ApiError(404, "not_found", "消息不存在")
}

/** The caller's `{id}` save. */
private fun Req.save(): SaveRec {
    val u = user()
    return param("id").toLongOrNull()?.let { store.saves[it] }
        ?.takeIf { store.conversations[it.conversationId]?.userId == u.id }
        ?: throw ApiError(404, "not_found", "存档不存在")
}

/** Where message [id] stands in this conversation; 404 when it isn't there. */
private fun ConvRec.indexOf(id: String): Int =
    messages.indexOfFirst { it.id.toString() == id }.takeIf { it >= 0 } ?: throw ApiError(404, "not_found", "消息不存在")

/** Times after the message list changed. */
private fun ConvRec.touch() {
    updatedAt = System.currentTimeMillis()
    lastMessageAt = messages.lastOrNull()?.createdAt ?: createdAt
}

/** The model [id] names (blank: the default one); 400 for an unknown one. */
private fun Req.model(id: String): JsonObject =
    chatModels(store).firstOrNull { if (id.isEmpty()) it["isDefault"]!!.jsonPrimitive.boolean else it["id"]!!.jsonPrimitive.content == id }
        ?: throw ApiError(400, "bad_model", "模型不存在")

private fun ConvRec.setModel(m: JsonObject) {
    modelId = m["id"]!!.jsonPrimitive.long
    modelName = m["name"]!!.jsonPrimitive.content
}

/** ConversationDetail: the conversation, its messages and who speaks in them. */
private fun detail(c: ConvRec): JsonObject = obj(
    "conversation" to c.toJson(),
    "messages" to c.messages.map { it.toJson() },
    "speakers" to c.messages.flatMap { m -> m.segments.map { it.text("speaker") } }.filter { it.isNotEmpty() }.distinct()
        .map { obj("name" to it, "gender" to "", "dark" to "", "light" to "", "tone" to "", "text" to "", "color" to "") },
)

// ---- messages as text ----

private fun segment(kind: String, speaker: String, text: String, gender: String = "") =
    obj("kind" to kind, "speaker" to speaker, "text" to text, "gender" to gender)

/** A reply's text: narration as it is, speech as "名字：台词", one segment a line. */
private fun contentOf(segments: List<JsonObject>): String = segments.joinToString("\n") {
    val speaker = it.text("speaker")
    if (speaker.isEmpty()) it.text("text") else "$speaker：${it.text("text")}"
}

/** The app's speech line: a short name, a colon, the words. */
private val SPEECH = Regex("^([^\\s：:，,。「“\"]{1,12})[：:]\\s*(.+)$")

/** Lines back into segments: speech lines apart, the other lines joined as narration. */
private fun resegment(lines: List<String>): List<JsonObject> {
    val out = mutableListOf<JsonObject>()
    val narration = mutableListOf<String>()
    fun flush() {
        if (narration.isNotEmpty()) out += segment("narration", "", narration.joinToString("\n"))
        narration.clear()
    }
    for (line in lines) {
        val hit = SPEECH.find(line)
        if (hit == null) narration += line
        else { flush(); out += segment("dialogue", hit.groupValues[1], hit.groupValues[2]) }
    }
    flush()
    return out
}

/** The export: a header, the memory if any, then every message. */
private fun markdown(c: ConvRec, nickname: String): String = buildString {
    append("# ").append(c.title).append("\n\n")
    if (c.appName.isNotEmpty()) append("- 作品：").append(c.appName).append('\n')
    append("- 模型：").append(c.modelName).append('\n')
    append("- 消息：").append(c.messages.size).append(" 条\n")
    append("- 导出时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())).append("\n\n")
    if (c.memory.isNotEmpty()) append("## 长期记忆\n\n").append(c.memory).append("\n\n")
    append("## 对话\n\n")
    for (m in c.messages) {
        if (m.role == "user") append("**").append(nickname.ifEmpty { "你" }).append("**：").append(m.content).append("\n\n")
        else if (m.segments.isEmpty()) append(m.content).append("\n\n")
        else for (s in m.segments) {
            val speaker = s.text("speaker")
            if (speaker.isEmpty()) append(s.text("text")).append("\n\n")
            else append("**").append(speaker).append("**：").append(s.text("text")).append("\n\n")
        }
    }
}

// ---- chat ----

private fun chatContent(q: Req): String =
    q.str("content").ifEmpty { throw ApiError(400, "empty_message", "消息不能为空") }

/** The mode for this reply: the request's, else the conversation's. */
private fun replyMode(q: Req, c: ConvRec): String =
    q.str("mode").ifEmpty { c.mode }.also { if (it !in MODES) throw ApiError(400, "bad_mode", "模式不存在") }

/** The model name for this reply: the request's model, else the conversation's. */
private fun replyModel(q: Req, c: ConvRec): String =
    if (q.str("modelId").isNotEmpty()) q.model(q.str("modelId"))["name"]!!.jsonPrimitive.content
    else c.modelName.ifEmpty { q.model("")["name"]!!.jsonPrimitive.content }

private fun chat(q: Req, c: ConvRec, content: String): Stream {
    val mode = replyMode(q, c)
    val modelName = replyModel(q, c)
    val user = q.store.addMessage(c, "user", content)
    return reply(q.store, c, content, mode, modelName, user)
}

private class Seg(val kind: String, val speaker: String, val text: String)

private val REACTIONS = listOf("沉默片刻，目光落在你身上。", "微微一怔，随即低声笑了。",
    "没有立刻回答，只是把手边的东西慢慢放下。", "抬起头，像是在掂量这句话的分量。")
private val LINES = listOf("这话我记下了。接下来，你打算怎么做？", "我还以为你会问别的。好吧，跟我来。",
    "有意思。不过在那之前，你得先告诉我一件事。", "你确定？说出口的话，可就收不回来了。")

/** Who can speak: the work's characters, else the names in the persona's "名字：设定" lines, else "AI". */
private fun cast(store: Store, c: ConvRec): List<String> {
    val fromWork = c.appId?.let { store.works[it] }?.characters.orEmpty().map { it.text("name").trim() }.filter { it.isNotEmpty() }
    val fromPersona = c.persona.lines().mapNotNull { SPEECH.find(it.trim())?.groupValues?.get(1) }
    return fromWork.ifEmpty { fromPersona }.ifEmpty { listOf("AI") }
}

/**
 * The stand-in AI's reply to [said]: a narration quoting it (none in "chat" mode), the speech of the character it
 * names (else the next one in turn), a second speaker in "group" mode; then 2–3 options. Wording varies at random.
 */
private fun plan(store: Store, c: ConvRec, said: String, mode: String): Pair<List<Seg>, List<String>> {
    val cast = cast(store, c)
    val round = c.messages.count { it.role == "user" }
    val text = said.replace(Regex("\\s+"), " ").trim()
    val quote = if (text.length > 30) text.take(30) + "…" else text
    val short = if (text.length > 12) text.take(12) + "…" else text
    val who = cast.firstOrNull { text.contains(it) } ?: cast[round % cast.size]
    val line = Random.nextInt(LINES.size)
    val segs = mutableListOf<Seg>()
    if (mode != "chat") segs += Seg("narration", "",
        if (quote.isEmpty()) "${who}看着你，等你先开口。" else "你的话音落下——“$quote”$who${REACTIONS.random()}")
    segs += Seg("dialogue", who, (if (short.isEmpty()) "" else "「$short」——") + LINES[line])
    val other = cast.firstOrNull { it != who }
    if (mode == "group" && other != null) segs += Seg("dialogue", other, "$who，别卖关子了。${LINES[(line + 1) % LINES.size]}")
    val options = listOf("追问$who：然后呢？", "沉默，看${who}接下来怎么做", "换个话题，问问别的线索")
    return segs to options.take(if (mode == "chat") 2 else 3)
}

/** [text] in small pieces of 2–5 characters (whole code points). */
private fun chunks(text: String): List<String> {
    val chars = text.codePoints().toArray().map { String(Character.toChars(it)) }
    val out = mutableListOf<String>()
    var i = 0
    while (i < chars.size) {
        val n = 2 + out.size % 4
        out += chars.subList(i, minOf(chars.size, i + n)).joinToString("")
        i += n
    }
    return out
}

/**
 * Adds the assistant message (status "streaming") and streams it: `user_message` (when [user] is given), then per
 * segment `segment_start` and its `delta`s 40 ms apart, `options_final`, `done`. The message grows in the store as
 * frames go out, so a poll sees it; a client that hangs up leaves what was sent. A reply whose message or
 * conversation goes away meanwhile ends with an `error` frame.
 */
private fun reply(store: Store, c: ConvRec, said: String, mode: String, modelName: String, user: MsgRec?): Stream {
    val (segs, options) = plan(store, c, said, mode)
    val msg = store.addMessage(c, "assistant", "").apply { status = "streaming"; model = modelName }
    val written = segs.map { StringBuilder() }
    fun grow() {
        if (store.conversations[c.id] !== c || msg !in c.messages) throw ApiError(409, "reply_gone", "会话或回复已被删除，生成中止")
        msg.segments = segs.indices.filter { written[it].isNotEmpty() }.map { segment(segs[it].kind, segs[it].speaker, written[it].toString()) }
        msg.content = contentOf(msg.segments)
    }
    return Stream { sse ->
        try {
            if (user != null) sse.send(obj("type" to "user_message", "message" to synchronized(store) { user.toJson() }))
            segs.forEachIndexed { i, s ->
                sse.send(obj("type" to "segment_start", "index" to i, "kind" to s.kind, "speaker" to s.speaker, "gender" to "", "color" to ""))
                synchronized(store) { grow() }
                for (piece in chunks(s.text)) {
                    Thread.sleep(40)
                    sse.send(obj("type" to "delta", "index" to i, "text" to piece))
                    synchronized(store) { written[i].append(piece); grow() }
                }
            }
            sse.send(obj("type" to "options_final", "options" to options))
            val done = synchronized(store) {
                grow()
                msg.options = options
                msg.tokens = msg.content.length.toLong()
                msg.status = "done"
                c.updatedAt = System.currentTimeMillis()
                msg.toJson()
            }
            sse.send(obj("type" to "done", "message" to done))
        } catch (e: IOException) {
            // Stopped (the client cancelled the call) or lost: the reply keeps what was sent.
            synchronized(store) { if (msg.status == "streaming") msg.status = "done" }
        } catch (e: Exception) {
            synchronized(store) { if (msg.status == "streaming") msg.status = "error" }
            runCatching { sse.send(obj("type" to "error", "message" to ((e as? ApiError)?.message ?: "生成失败：${e.message}"))) }
        }
    }
}
