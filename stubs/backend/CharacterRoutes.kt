// Stand-in for the app's backend, written for development and tests (not the real server).
// Character cards: the user's list, a new card, and cards joined to a story chat's persona. (Editing comes later.)
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** A character card (the app's `CharacterCard`). */
class CardRec(val id: Long, val userId: Long, val name: String, val gender: String, val persona: String,
              val greeting: String, val tags: String) {
    val createdAt = System.currentTimeMillis()

    fun toJson() = obj("id" to id, "name" to name, "gender" to gender, "avatar" to "", "persona" to persona,
        "greeting" to greeting, "tags" to tags, "createdAt" to createdAt, "updatedAt" to createdAt)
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
