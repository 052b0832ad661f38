// Stand-in for the app's backend, written for development and tests (not the real server).
// The creator centre's writing side: create, edit and delete one's own works, image uploads, and the AI draft.
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

fun myAppRoutes(r: Router) {
    r.post("/api/my-apps") { q ->
        val u = q.user()
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "请填写作品名")
        val w = q.store.newWork(u, q.str("name")).also { it.write(q) }
        obj("app" to workJson(q.store, w, u, full = true))
    }

    r.patch("/api/my-apps/{id}") { q ->
        val u = q.user()
        val w = ownWork(q, u)
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "请填写作品名")
        w.write(q)
        obj("app" to workJson(q.store, w, u, full = true))
    }

    r.delete("/api/my-apps/{id}") { q ->
        val u = q.user()
        q.store.works.remove(ownWork(q, u).id)
        obj("ok" to true)
    }

    // An image for a work (cover, backgrounds, CG): kept under /uploads/.
    r.post("/api/my-apps/upload") { q ->
        val u = q.user()
        val url = q.store.saveUpload("work-${u.id}", q.str("filename"), q.str("data"))
        obj("ok" to true, "file" to url.substringAfterLast('/'), "size" to (q.store.upload(url.substringAfterLast('/'))?.size ?: 0), "url" to url)
    }

    // The stand-in AI writes the draft from the brief's own words: its first phrase names the work, the
    // phrases become the world, the hero's wish and the opening; the cost is the chosen model's input price per 100 characters.
    r.post("/api/my-apps/ai-draft") { q ->
        q.user()
        val brief = q.str("brief")
        val phrases = brief.split(Regex("[，。！？；、,.!?;\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }
        if (phrases.isEmpty()) throw ApiError(400, "bad_request", "请先写一句简介")
        val model = chatModels(q.store).firstOrNull { it["id"]!!.jsonPrimitive.content == (q.dbl("modelId")?.toLong() ?: 1L).toString() }
            ?: throw ApiError(404, "not_found", "模型不存在")
        val first = phrases.first()
        val last = phrases.last()
        val draft = obj(
            "name" to first.take(12), "intro" to brief, "tags" to phrases.take(3).map { it.take(6) },
            "characters" to listOf(obj("name" to "${first.take(4)}的主角", "desc" to phrases.joinToString("，"))),
            "hero" to obj("name" to "你", "desc" to first, "motivation" to last),
            "world" to obj("name" to first, "era" to "", "conflict" to last, "magic" to ""),
            "mainline" to phrases.joinToString("，然后"),
            "openings" to listOf("$first。故事从这里开始：$last……"),
        )
        val price = model["priceInput"]!!.jsonPrimitive.content.toDouble()
        obj("draft" to draft, "cost" to Math.round(brief.length * price) / 100.0)
    }
}

/** The `{id}` work if it is the caller's; 404 otherwise. */
private fun ownWork(q: Req, u: UserRec): WorkRec =
    q.param("id").toLongOrNull()?.let { q.store.works[it] }?.takeIf { it.authorId == u.id }
        ?: throw ApiError(404, "not_found", "作品不存在")

/** Writes the editor's payload into the work: tags arrive as comma text, the model id as a string, status is published or draft. */
private fun WorkRec.write(q: Req) {
    val b = q.body
    fun objs(key: String) = (b[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
    name = q.str("name")
    author = q.str("author")
    category = q.str("category").ifEmpty { "剧情" }
    subtitle = q.str("subtitle")
    tags = when (val t = b["tags"]) {
        is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
        else -> q.str("tags").split(Regex("[,，、\\s]+"))
    }.filter { it.isNotEmpty() }.distinct()
    intro = q.str("intro"); detail = q.str("detail")
    coverUrl = q.str("coverUrl"); chatBg = q.str("chatBg"); mobileBg = q.str("mobileBg")
    language = q.str("language"); gender = q.str("gender")
    characters = objs("characters")
    hero = b["hero"] as? JsonObject; world = b["world"] as? JsonObject
    mainline = q.str("mainline"); initState = q.str("initState"); rules = q.str("rules"); statusBar = q.str("statusBar")
    openings = (b["openings"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
    regexes = (b["regexes"] as? JsonArray).orEmpty()
    cgs = objs("cgs")
    cgStyle = b["cgStyle"] as? JsonObject
    modelId = q.str("modelId")
    anonymous = q.bool("anonymous") ?: false
    disableCssMod = q.bool("disableCssMod") ?: false
    discordOptIn = q.bool("discordOptIn") ?: true
    persona = q.str("persona"); plot = q.str("plot"); greeting = q.str("greeting"); memory = q.str("memory")
    coverSeed = q.dbl("coverSeed")?.toInt() ?: coverSeed
    mode = q.str("mode").ifEmpty { "story" }
    status = if (q.str("status") == "published") "published" else "draft"
    updatedAt = System.currentTimeMillis()
}
