// Stand-in for the app's backend, written for development and tests (not the real server).
// Character cards: the user's list, a new card, editing and deleting one, and cards joined to a story chat's persona.
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** A character card (the app's `CharacterCard`). */
class CardRec(val id: Long, val userId: Long, var name: String, var gender: String, var persona: String,
              var greeting: String, var tags: String) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt

    fun toJson() = obj("id" to id, "name" to name, "gender" to gender, "avatar" to "", "persona" to persona,
        "greeting" to greeting, "tags" to tags, "createdAt" to createdAt, "updatedAt" to updatedAt)
}

fun characterRoutes(r: Router) {
    // Cards live with this backend's routes; handlers run under the store lock.
    val cards = LinkedHashMap<Long, CardRec>()
    var nextId = 1L

    // The caller's cards, newest first.
    r.get("/api/characters") { q ->
        val u = q.user()
        obj("characters" to cards.values.filter { it.userId == u.id }.sortedByDescending { it.id }.map { it.toJson() })
    }

    r.post("/api/characters") { q ->
        val u = q.user()
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "角色名不能为空")
        val c = CardRec(nextId++, u.id, q.str("name"), q.str("gender"), q.str("persona"), q.str("greeting"), q.str("tags"))
        cards[c.id] = c
        obj("character" to c.toJson())
    }

    // Edits all five fields of the caller's card.
    r.patch("/api/characters/{id}") { q ->
        val u = q.user()
        val c = q.param("id").toLongOrNull()?.let { cards[it] }?.takeIf { it.userId == u.id } ?: throw ApiError(404, "not_found", "角色不存在")
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "角色名不能为空")
        c.name = q.str("name"); c.gender = q.str("gender"); c.persona = q.str("persona"); c.greeting = q.str("greeting"); c.tags = q.str("tags")
        c.updatedAt = System.currentTimeMillis()
        obj("character" to c.toJson())
    }

    r.delete("/api/characters/{id}") { q ->
        val u = q.user()
        q.param("id").toLongOrNull()?.let { cards[it] }?.takeIf { it.userId == u.id } ?: throw ApiError(404, "not_found", "角色不存在")
        cards.remove(q.param("id").toLong())
        obj("ok" to true)
    }

    // Adds a "名字：设定" line to the conversation's persona for each card not named there yet; answers the persona.
    r.post("/api/conversations/{id}/characters") { q ->
        val u = q.user()
        val conv = q.param("id").toLongOrNull()?.let { q.store.conversations[it] }?.takeIf { it.userId == u.id }
            ?: throw ApiError(404, "not_found", "会话不存在")
        val ids = (q.body["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
            ?: throw ApiError(400, "bad_request", "缺少角色")
        val picked = ids.map { id -> cards[id]?.takeIf { it.userId == u.id } ?: throw ApiError(404, "not_found", "角色不存在") }
        val lines = conv.persona.lines().filter { it.isNotBlank() }.toMutableList()
        picked.distinctBy { it.id }.filter { c -> lines.none { it.startsWith(c.name + "：") } }
            .forEach { lines += "${it.name}：${it.persona.lines().joinToString(" ").ifBlank { "（无设定）" }}" }
        conv.persona = lines.joinToString("\n")
        conv.updatedAt = System.currentTimeMillis()
        obj("persona" to conv.persona)
    }
}
