// Stand-in for the app's backend, written for development and tests (not the real server).
// Records tab: the user's conversations and agents. (Chat, messages and saves: ChatRoutes.kt; agents themselves and their chats: AgentRoutes.kt.)
package backend

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

fun conversationRoutes(r: Router) {
    // Pinned first, then the latest activity; `archived=1` lists the archived ones instead.
    r.get("/api/conversations") { q ->
        val u = q.user()
        val text = q.query("q")
        val archived = q.query("archived") == "1"
        val list = q.store.conversations.values.filter {
            it.userId == u.id && it.archived == archived &&
                (text.isEmpty() || it.title.contains(text, true) || it.appName.contains(text, true))
        }.sortedWith(compareByDescending<ConvRec> { it.pinned }.thenByDescending { it.lastMessageAt }.thenByDescending { it.id })
        obj("conversations" to list.map { it.toJson() })
    }

    r.get("/api/agents") { q ->
        val u = q.user()
        val list = q.store.agents.values.filter { it.userId == u.id }
            .sortedWith(compareByDescending<AgentRec> { it.lastAt }.thenByDescending { it.id })
        obj("agents" to list.map { it.toJson() })
    }
}

/**
 * POST /api/apps/{id}/start: the user's latest open conversation with [w], or (none, or [forceNew]) a new one
 * titled [title] (default: the work's name) on [modelId] (default: the default model), opening with the work's greeting.
 */
internal fun startConversation(store: Store, u: UserRec, w: WorkRec, title: String, modelId: Long?, forceNew: Boolean): ConvRec {
    if (!forceNew) store.conversations.values.filter { it.userId == u.id && it.appId == w.id && !it.archived }
        .maxByOrNull { it.lastMessageAt }?.let { return it }
    val m = chatModels(store).firstOrNull { if (modelId != null) it["id"]!!.jsonPrimitive.long == modelId else it["isDefault"]!!.jsonPrimitive.boolean }
        ?: throw ApiError(400, "bad_model", "模型不存在")
    val c = store.newConversation(u, title.ifEmpty { w.name })
    c.appId = w.id
    c.appName = w.name
    c.coverUrl = w.coverUrl
    c.modelId = m["id"]!!.jsonPrimitive.long
    c.modelName = m["name"]!!.jsonPrimitive.content
    c.mode = w.mode
    c.persona = w.persona
    c.plot = w.plot
    c.memory = w.memory
    w.uses++
    val greeting = w.greeting.ifEmpty { w.openings.firstOrNull().orEmpty() }
    if (greeting.isNotEmpty()) store.addMessage(c, "assistant", greeting).apply {
        segments = listOf(obj("kind" to "narration", "speaker" to "", "text" to greeting, "gender" to ""))
        model = c.modelName
    }
    return c
}
