// Stand-in for the app's backend, written for development and tests (not the real server).
// AI agents ("网恋"): create, edit, delete, their chats (paged by limit, read/unread) and the image upload
// the agent's avatar and chat images use. The agent's AI is a stand-in: it answers from the user's words,
// its persona and what it calls the user; its greeting opens the chat. (The list is in ConversationRoutes.kt.)
package backend

import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/** One message of an agent chat (the app's `AgentMessage`); [createdAt] in seconds, as the app's own are. */
class AgentMsg(val id: Long, val role: String, val content: String, var read: Boolean) {
    val createdAt = System.currentTimeMillis() / 1000

    fun toJson() = obj("id" to id, "role" to role, "content" to content, "createdAt" to createdAt, "read" to read)
}

private val chats = WeakHashMap<Store, HashMap<Long, MutableList<AgentMsg>>>()
private val nextMsgId = AtomicLong(1)
private val FIELDS = listOf("name", "avatarUrl", "persona", "userCall", "gender", "greeting")

/** Agent [id]'s messages, oldest first. */
internal fun Store.agentChat(id: Long): MutableList<AgentMsg> =
    synchronized(chats) { chats.getOrPut(this) { HashMap() }.getOrPut(id) { mutableListOf() } }

/** A new agent of [u]'s; its greeting, if any, is its first message (unread until the chat is read). */
internal fun Store.newAgent(u: UserRec, name: String, greeting: String = ""): AgentRec {
    val a = AgentRec((agents.keys.maxOrNull() ?: 0L) + 1, u.id, name)
    a.greeting = greeting
    agents[a.id] = a
    if (greeting.isNotEmpty()) addAgentMessage(a, "agent", greeting, read = false)
    return a
}

/** Appends a message and moves the list's last message, time and unread count on. */
internal fun Store.addAgentMessage(a: AgentRec, role: String, content: String, read: Boolean): AgentMsg =
    AgentMsg(nextMsgId.getAndIncrement(), role, content, read).also {
        agentChat(a.id) += it
        a.lastMessage = if (content.startsWith("[img]")) "[图片]" else content
        a.lastAt = System.currentTimeMillis()
        if (!read) a.unread++
    }

/** The stand-in AI's answer to [text] (a line or an `[img]url[/img]`). */
internal fun agentReply(a: AgentRec, text: String): String {
    val call = a.userCall.ifEmpty { "你" }
    val trait = a.persona.split('。', '！', '？', '\n').map { it.trim() }.firstOrNull { it.isNotEmpty() }
    val heard = if (text.startsWith("[img]")) "收到${call}发来的图片啦，我会好好收着。" else "${call}说「$text」，我都记下了。"
    return heard + (trait?.let { "（${a.name}：$it）" } ?: "")
}

fun agentRoutes(r: Router) {
    fun Req.agent(): AgentRec {
        val u = user()
        return param("id").toLongOrNull()?.let { store.agents[it] }?.takeIf { it.userId == u.id }
            ?: throw ApiError(404, "not_found", "角色不存在")
    }

    r.post("/api/agents") { q ->
        val u = q.user()
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "名字不能为空")
        val a = q.store.newAgent(u, q.str("name"), q.str("greeting"))
        a.avatarUrl = q.str("avatarUrl"); a.persona = q.str("persona"); a.userCall = q.str("userCall"); a.gender = q.str("gender")
        obj("agent" to a.toJson())
    }

    // Any of the agent's text fields; checked first, so a refused request changes nothing.
    r.patch("/api/agents/{id}") { q ->
        val a = q.agent()
        if (q.body.containsKey("name") && q.str("name").isEmpty()) throw ApiError(400, "bad_request", "名字不能为空")
        FIELDS.filter { q.body.containsKey(it) }.forEach { k ->
            val v = q.str(k)
            when (k) {
                "name" -> a.name = v; "avatarUrl" -> a.avatarUrl = v; "persona" -> a.persona = v
                "userCall" -> a.userCall = v; "gender" -> a.gender = v; else -> a.greeting = v
            }
        }
        obj("agent" to a.toJson())
    }

    r.delete("/api/agents/{id}") { q ->
        val a = q.agent()
        q.store.agents.remove(a.id)
        q.store.agentChat(a.id).clear()
        obj("ok" to true)
    }

    // The latest `limit` messages (default 60), oldest first; hasMore when older ones are left out.
    // Reading the chat reads its messages: the unread count goes to 0.
    r.get("/api/agents/{id}/messages") { q ->
        val a = q.agent()
        val all = q.store.agentChat(a.id)
        val limit = (q.query("limit").toIntOrNull() ?: 60).coerceIn(1, 200)
        val page = all.takeLast(limit).map { it.toJson() }
        all.forEach { it.read = true }
        a.unread = 0
        obj("agent" to a.toJson(), "messages" to page, "hasMore" to (all.size > limit))
    }

    // A line or an image from the user and the agent's reply, both delivered read. Empty content asks the
    // agent to write on its own (the chat menu's 角色写贴): that message stays unread until the chat is read.
    r.post("/api/agents/{id}/messages") { q ->
        val a = q.agent()
        val text = q.str("content")
        if (text.isEmpty()) {
            val said = q.store.agentChat(a.id).lastOrNull { it.role == "user" && !it.content.startsWith("[img]") }
            val post = said?.let { "${a.userCall.ifEmpty { "你" }}，我还在想你说的「${it.content}」。" }
                ?: a.greeting.ifEmpty { "${a.userCall.ifEmpty { "你" }}，在吗？" }
            return@post obj("userMessage" to null, "reply" to q.store.addAgentMessage(a, "agent", post, read = false).toJson())
        }
        val mine = q.store.addAgentMessage(a, "user", text, read = true)
        obj("userMessage" to mine.toJson(), "reply" to q.store.addAgentMessage(a, "agent", agentReply(a, text), read = true).toJson())
    }

    r.post("/api/agents/{id}/read") { q ->
        val a = q.agent()
        q.store.agentChat(a.id).forEach { it.read = true }
        a.unread = 0
        obj("ok" to true)
    }
}
