// Stand-in for the app's backend, written for development and tests (not the real server).
// Works and exploring: /api/apps*, /api/posts, /api/my-apps (reading); the seeded works and posts.
package backend

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Ranking tabs the explore page shows, in order. */
private val RANKINGS = listOf("recommend" to "推荐", "hot" to "热门", "new" to "最新", "top" to "好评")

/** Orders for each ranking; ties go to the newer work. */
private fun ranked(list: List<WorkRec>, ranking: String): List<WorkRec> = when (ranking) {
    "hot" -> list.sortedWith(compareByDescending<WorkRec> { it.heat }.thenByDescending { it.createdAt })
    "new" -> list.sortedWith(compareByDescending<WorkRec> { it.createdAt }.thenByDescending { it.id })
    "top" -> list.sortedWith(compareByDescending<WorkRec> { it.rating }.thenByDescending { it.ratingCount }.thenByDescending { it.createdAt })
    // recommend: heat weighted by the rating (3 when unrated)
    else -> list.sortedWith(compareByDescending<WorkRec> { it.heat * (if (it.ratingCount > 0) it.rating else 3.0) }.thenByDescending { it.createdAt })
}

fun appRoutes(r: Router) {
    r.get("/api/apps") { q ->
        val viewer = q.viewer()
        val ranking = q.query("ranking").takeIf { id -> RANKINGS.any { it.first == id } } ?: "recommend"
        val category = q.query("category").takeIf { it != "全部" }.orEmpty()
        val text = q.query("q")
        if (text.isNotEmpty() && viewer != null) q.store.searchCounts.merge(viewer.id, 1, Int::plus)
        val list = q.store.works.values.filter {
            it.status == "published" && (category.isEmpty() || it.category == category) && it.matches(text)
        }
        val reason = ranking == "recommend"
        obj(page(q, ranked(list, ranking), 12) { workJson(q.store, it, viewer, reason = if (reason) reasonFor(it, emptySet()) else "") } +
            listOf("ranking" to ranking, "category" to category,
                "rankings" to RANKINGS.map { (id, label) -> obj("id" to id, "label" to label) }))
    }

    // Works sharing the wanted tags first, then by the recommend order; recently shown ones only fill up.
    r.get("/api/apps/recommend") { q ->
        val viewer = q.viewer()
        val limit = (q.query("limit").toIntOrNull() ?: 8).coerceIn(1, 20)
        val tags = q.query("tags").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val exclude = q.query("exclude").split(',').mapNotNull { it.trim().toLongOrNull() }
        val published = q.store.works.values.filter { it.status == "published" }
        val fresh = ranked(published.filter { it.id !in exclude }, "recommend")
            .sortedByDescending { w -> w.tags.count { it in tags } }
        val shown = exclude.mapNotNull { id -> published.firstOrNull { it.id == id } }
        val picked = (fresh + shown).distinct().take(limit)
        // What the user played, liked or favourited says what they like.
        val played = viewer?.let { u -> q.store.conversations.values.filter { it.userId == u.id }.mapNotNull { it.appId }.toSet() }.orEmpty()
        val liked = viewer?.let { u -> published.filter { u.id in it.likedBy || u.id in it.favoritedBy } }.orEmpty()
        val taste = q.store.works.values.filter { it.id in played } + liked
        fun top(values: List<String>) = values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }.take(5)
        obj(
            "apps" to picked.map { workJson(q.store, it, viewer, reason = reasonFor(it, tags)) },
            "reason" to if (tags.isNotEmpty()) "根据你的偏好推荐" else "热门精选",
            "profile" to obj(
                "playedCount" to played.size, "searchCount" to (viewer?.let { q.store.searchCounts[it.id] } ?: 0),
                "topTags" to top(tags.toList() + taste.flatMap { it.tags }), "topCategories" to top(taste.map { it.category }),
            ),
        )
    }

    r.get("/api/apps/categories") { q ->
        val published = q.store.works.values.filter { it.status == "published" }
        val counts = published.groupingBy { it.category }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        obj("categories" to listOf(obj("name" to "全部", "count" to published.size)) +
            counts.map { obj("name" to it.key, "count" to it.value) })
    }

    r.get("/api/apps/random") { q ->
        val exclude = q.query("exclude").toLongOrNull() ?: 0L
        val published = q.store.works.values.filter { it.status == "published" }
        val pool = published.filter { it.id != exclude }.ifEmpty { published }
        if (pool.isEmpty()) throw ApiError(404, "not_found", "暂无作品")
        obj("app" to workJson(q.store, pool[Random.nextInt(pool.size)], q.viewer()))
    }

    r.get("/api/apps/favorites") { q ->
        val u = q.user()
        val list = q.store.works.values.filter { u.id in it.favoritedBy && (it.status == "published" || it.authorId == u.id) }
            .sortedByDescending { it.favoritedBy[u.id] }
        obj("apps" to list.map { workJson(q.store, it, u) })
    }

    r.get("/api/apps/{id}") { q ->
        val viewer = q.viewer()
        val w = visibleWork(q, viewer)
        w.views++
        obj("app" to workJson(q.store, w, viewer, full = true))
    }

    r.post("/api/apps/{id}/like") { q ->
        val u = q.user()
        val w = visibleWork(q, u)
        val active = if (u.id in w.likedBy) { w.likedBy.remove(u.id); false } else w.likedBy.add(u.id)
        obj("app" to workJson(q.store, w, u, full = true), "active" to active)
    }

    r.post("/api/apps/{id}/favorite") { q ->
        val u = q.user()
        val w = visibleWork(q, u)
        val active = if (u.id in w.favoritedBy) { w.favoritedBy.remove(u.id); false }
            else { w.favoritedBy[u.id] = System.currentTimeMillis(); true }
        obj("app" to workJson(q.store, w, u, full = true), "active" to active)
    }

    r.post("/api/apps/{id}/rate") { q ->
        val u = q.user()
        val w = visibleWork(q, u)
        val value = q.dbl("value")?.toInt() ?: 0
        if (value !in 1..10) throw ApiError(400, "bad_request", "评分须为 1–10 分")
        w.ratings[u.id] = value
        obj("app" to workJson(q.store, w, u, full = true), "active" to true)
    }

    // A score 1–10 on a comment (the detail page's scale; chat sends 1–5 stars) also counts as the user's rating of the work.
    r.post("/api/apps/{id}/comment") { q ->
        val u = q.user()
        val w = visibleWork(q, u)
        val stars = q.dbl("stars")?.toInt() ?: 0
        val content = q.str("content")
        if (content.isEmpty()) throw ApiError(400, "bad_request", "评论内容不能为空")
        if (content.length > 1000) throw ApiError(400, "bad_request", "评论最多 1000 字")
        if (stars !in 0..10) throw ApiError(400, "bad_request", "评分须为 1–10 分")
        if (stars > 0) w.ratings[u.id] = stars
        val c = q.store.newComment(u, stars, content)
        w.comments += c
        obj("comment" to commentJson(q.store, w, c, u), "app" to workJson(q.store, w, u, full = true))
    }

    r.post("/api/apps/{id}/start") { q ->
        val u = q.user()
        val w = visibleWork(q, u)
        val modelId = q.dbl("modelId")?.toLong() ?: w.modelId.toLongOrNull()
        obj("conversation" to startConversation(q.store, u, w, q.str("title"), modelId, q.bool("forceNew") == true).toJson())
    }

    r.get("/api/posts") { q ->
        val limit = (q.query("limit").toIntOrNull() ?: 6).coerceIn(1, 50)
        val posts = q.store.posts.sortedWith(compareByDescending<JsonObject> { it["pinned"]!!.jsonPrimitive.boolean }
            .thenByDescending { it["createdAt"]!!.jsonPrimitive.long })
        obj("posts" to posts.take(limit))
    }

    // The signed-in user's own works, any status, last edited first. (Writing them: MyAppRoutes.kt.)
    r.get("/api/my-apps") { q ->
        val u = q.user()
        val list = q.store.works.values.filter { it.authorId == u.id && it.matches(q.query("q")) }
            .sortedByDescending { it.updatedAt }
        obj(page(q, list, 30) { workJson(q.store, it, u) })
    }

    r.get("/api/my-apps/{id}") { q ->
        val u = q.user()
        val w = q.param("id").toLongOrNull()?.let { q.store.works[it] }?.takeIf { it.authorId == u.id }
            ?: throw ApiError(404, "not_found", "作品不存在")
        obj("app" to workJson(q.store, w, u, full = true))
    }
}

// ---- shared with the other route files ----

/** A query-string value, decoded ("" when absent). */
internal fun Req.query(name: String): String =
    exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.substringBefore('=') == name }
        ?.substringAfter('=', "")?.let { URLDecoder.decode(it, "UTF-8").trim() } ?: ""

/** The signed-in user if the request carries a valid token (for pages readable without one). */
internal fun Req.viewer(): UserRec? = store.userByToken(bearer())

/** One page of [list] from `page`/`size`: `{apps, total, page, size, pages}` (pages ≥ 1). */
private fun page(q: Req, list: List<WorkRec>, defaultSize: Int, json: (WorkRec) -> JsonObject): List<Pair<String, Any?>> {
    val size = (q.query("size").toIntOrNull() ?: defaultSize).coerceIn(1, 100)
    val page = (q.query("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    val pages = maxOf(1, (list.size + size - 1) / size)
    return listOf("apps" to list.drop((page - 1) * size).take(size).map(json),
        "total" to list.size, "page" to page, "size" to size, "pages" to pages)
}

/** The `{id}` work if published or the caller's own; 404 otherwise. */
private fun visibleWork(q: Req, viewer: UserRec?): WorkRec =
    q.param("id").toLongOrNull()?.let { q.store.works[it] }
        ?.takeIf { it.status == "published" || it.authorId == viewer?.id }
        ?: throw ApiError(404, "not_found", "作品不存在或已下架")

private fun WorkRec.matches(text: String): Boolean = text.isEmpty() ||
    name.contains(text, true) || intro.contains(text, true) || tags.any { it.contains(text, true) }

private fun reasonFor(w: WorkRec, tags: Set<String>): String =
    w.tags.firstOrNull { it in tags }?.let { "你喜欢的「$it」" }
        ?: if (w.official) "官方精选" else if (w.ratingCount > 0 && w.rating >= 4.5) "高分好评" else "热门作品"

/** The app's `AppItem` as [viewer] sees it; [full] adds the comments (detail view). */
internal fun workJson(store: Store, w: WorkRec, viewer: UserRec?, full: Boolean = false, reason: String = ""): JsonObject {
    val owner = store.users[w.authorId]
    val hidden = w.anonymous && viewer?.id != w.authorId
    return obj(
        "id" to w.id, "author" to if (hidden) "匿名" else w.author.ifBlank { owner?.nickname.orEmpty() },
        "authorId" to if (hidden) 0L else w.authorId, "authorAvatar" to if (hidden) "" else owner?.avatarUrl.orEmpty(),
        "authorColor" to if (hidden) "#6d8cff" else owner?.avatarColor ?: "#6d8cff",
        "name" to w.name, "subtitle" to w.subtitle, "intro" to w.intro, "category" to w.category, "tags" to w.tags,
        "coverSeed" to w.coverSeed, "coverUrl" to w.coverUrl, "chatBg" to w.chatBg, "mobileBg" to w.mobileBg,
        "language" to w.language, "gender" to w.gender, "detail" to w.detail,
        "heat" to w.heat, "spent" to w.spent, "views" to w.views, "clicks" to w.views, "rating" to w.rating,
        "ratingCount" to w.ratingCount, "likes" to w.likes, "favorites" to w.favorites, "periodSpent" to w.periodSpent,
        "uses" to w.uses, "avgCost" to w.avgCost, "avgRounds" to w.avgRounds, "official" to w.official, "status" to w.status,
        "createdAt" to w.createdAt, "updatedAt" to w.updatedAt,
        "liked" to (viewer != null && viewer.id in w.likedBy), "favorited" to (viewer != null && viewer.id in w.favoritedBy),
        "myRating" to (viewer?.let { w.ratings[it.id] } ?: 0), "recommendReason" to reason,
        "persona" to w.persona, "plot" to w.plot, "memory" to w.memory, "greeting" to w.greeting, "mode" to w.mode,
        "characters" to w.characters, "hero" to w.hero, "world" to w.world, "mainline" to w.mainline,
        "initState" to w.initState, "rules" to w.rules, "statusBar" to w.statusBar, "openings" to w.openings,
        "cgs" to w.cgs, "regexes" to w.regexes, "cgStyle" to w.cgStyle, "modelId" to w.modelId,
        "anonymous" to w.anonymous, "disableCssMod" to w.disableCssMod, "discordOptIn" to w.discordOptIn,
        "comments" to if (!full) emptyList() else
            w.comments.sortedWith(compareByDescending<CommentRec> { it.pinned }.thenByDescending { it.createdAt }.thenByDescending { it.id })
                .map { commentJson(store, w, it, viewer) },
    )
}

/** The app's `AppComment`. */
private fun commentJson(store: Store, w: WorkRec, c: CommentRec, viewer: UserRec?): JsonObject {
    val u = store.users[c.userId]
    return obj(
        "id" to c.id, "nickname" to u?.nickname.orEmpty(), "avatarUrl" to u?.avatarUrl.orEmpty(), "level" to 1,
        "isAuthor" to (c.userId == w.authorId), "pinned" to c.pinned, "rating" to c.stars, "content" to c.content,
        "likes" to c.likes, "time" to SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(c.createdAt)),
        "createdAt" to c.createdAt, "mine" to (viewer?.id == c.userId),
    )
}

// ---- seed ----

private const val DAY = 24 * 3600_000L

private fun character(name: String, title: String, desc: String) =
    obj("name" to name, "title" to title, "desc" to desc, "detail" to "", "intro" to desc, "avatar" to "")

/** Six published works by one seeded author (the first three official), across three categories, and three posts. */
internal fun seedWorks(store: Store) {
    val author = store.createUser("author", store.hex(16), "水月作者", "")
    val now = System.currentTimeMillis()
    fun work(name: String, category: String, daysAgo: Int, heat: Long, likes: Long, favs: Long, ratingSum: Long, ratings: Long,
             official: Boolean, setup: WorkRec.() -> Unit) = store.newWork(author, name).apply {
        this.category = category
        createdAt = now - daysAgo * DAY
        updatedAt = createdAt
        seedHeat = heat; seedLikes = likes; seedFavorites = favs; seedRatingSum = ratingSum; seedRatingCount = ratings
        this.official = official
        coverSeed = (id % 12).toInt()
        setup()
        plot = mainline
        if (greeting.isEmpty()) greeting = openings.firstOrNull().orEmpty()
    }

    work("雾港旧案", "剧情", 40, 9200, 310, 120, 460, 100, true) {
        subtitle = "民国侦探 · 一桩二十年前的悬案"
        intro = "雾港码头又捞起一具无名尸，死者怀里揣着二十年前那桩灭门案的当票。"
        tags = listOf("悬疑", "民国", "推理")
        gender = "男性向"
        characters = listOf(character("沈砚", "巡捕房探长", "寡言、心细，左手总摩挲着一枚旧怀表。"),
            character("白露", "报社记者", "消息灵通，嘴上不饶人。"))
        hero = obj("name" to "你", "desc" to "刚回雾港的私家侦探", "motivation" to "查清父亲的死因")
        world = obj("name" to "雾港", "era" to "民国二十三年", "conflict" to "租界与帮会的暗流", "magic" to "")
        mainline = "从码头无名尸查起，牵出二十年前的灭门旧案。"
        openings = listOf("雨停了，码头的雾却更浓。沈砚把一张泛黄的当票递到你面前：“认得这个字号吗？”")
        persona = "沈砚：巡捕房探长，寡言心细\n白露：报社记者，消息灵通"
    }
    work("长安不夜", "剧情", 20, 6400, 220, 90, 340, 80, true) {
        subtitle = "古风权谋 · 上元夜的一封密诏"
        intro = "上元节灯火通明，一封密诏在你手中，满城都在找它。"
        tags = listOf("古风", "权谋", "宫廷")
        gender = "男性向"
        characters = listOf(character("李承泽", "东宫太子", "温和有礼，心思极深。"))
        mainline = "护送密诏出城，在各方势力间周旋。"
        openings = listOf("鼓楼的更声刚落，一只染血的手把油纸包塞进你怀里：“交给……城外的人。”")
        persona = "李承泽：东宫太子，温和而深沉"
    }
    work("樱花坡的约定", "恋爱", 3, 4100, 260, 150, 470, 100, true) {
        subtitle = "校园恋爱 · 毕业前的最后一个春天"
        intro = "高三最后一个春天，坡道尽头的樱花树下，她说有话要告诉你。"
        tags = listOf("校园", "纯爱", "日常")
        gender = "男性向"
        mode = "roleplay"
        characters = listOf(character("林小满", "同班同学", "开朗爱笑，紧张时会揪衣角。"))
        openings = listOf("林小满抱着书包站在樱花树下，看见你来，耳朵一下子红了：“你、你终于来啦。”")
        persona = "林小满：你的同班同学，开朗爱笑"
    }
    work("月下相逢", "恋爱", 12, 3000, 180, 160, 280, 60, false) {
        subtitle = "古风恋爱 · 江湖夜雨十年灯"
        intro = "你救下的黑衣刺客，原来是十年前与你定下婚约的人。"
        tags = listOf("古风", "江湖", "虐恋")
        gender = "女性向"
        mode = "roleplay"
        characters = listOf(character("萧寒", "夜阁刺客", "冷面寡言，唯独对你心软。"))
        openings = listOf("窗外的雨下得很急。黑衣人倚在你的门边，面具裂开一道缝：“……是你。”")
        persona = "萧寒：夜阁刺客，冷面寡言"
    }
    work("星海拾荒者", "冒险", 1, 2500, 90, 40, 170, 40, false) {
        subtitle = "科幻冒险 · 在废弃星港里捡到一位 AI"
        intro = "你的破旧拾荒船在废弃星港里，捡到了一块还在低语的 AI 核心。"
        tags = listOf("科幻", "太空", "冒险")
        gender = "男性向"
        characters = listOf(character("诺娃", "失忆的舰载 AI", "好奇心旺盛，偶尔毒舌。"))
        world = obj("name" to "银环星域", "era" to "星历 3120 年", "conflict" to "企业联盟与拾荒者的争夺", "magic" to "")
        mainline = "修复 AI 核心，找回它丢失的航行记录。"
        openings = listOf("警报灯闪了三下又熄灭。控制台上跳出一行字：“你好，拾荒者。我……是谁？”")
        persona = "诺娃：失忆的舰载 AI"
    }
    work("龙脊山远征", "冒险", 60, 7800, 140, 70, 250, 70, false) {
        subtitle = "奇幻冒险 · 组队挑战龙脊山"
        intro = "公会贴出悬赏：龙脊山深处的古龙苏醒了。你决定组一支队伍。"
        tags = listOf("奇幻", "组队", "冒险")
        gender = "男性向"
        mode = "group"
        characters = listOf(character("艾琳", "精灵游侠", "箭术超群，话不多。"),
            character("格鲁姆", "矮人战士", "嗓门大，爱喝麦酒。"))
        mainline = "穿越龙脊山的三道关隘，面对苏醒的古龙。"
        openings = listOf("公会大厅里人声鼎沸。格鲁姆一拍桌子：“龙脊山？算我一个！”")
        persona = "艾琳：精灵游侠\n格鲁姆：矮人战士"
    }
    store.works[1]?.let { it.comments += store.newComment(author, 0, "欢迎来到雾港，线索都在细节里。").apply { pinned = true } }

    fun post(id: Long, title: String, body: String, tag: String, daysAgo: Int, pinned: Boolean = false) = obj(
        "id" to id, "title" to title, "body" to body, "author" to "水月作者", "tag" to tag, "views" to 100L * id,
        "likes" to 10L * id, "comments" to id, "pinned" to pinned, "createdAt" to now - daysAgo * DAY)
    store.posts += post(1, "开发服说明", "这是本地替身后端，数据只存在内存里，重启即清空。", "公告", 5, pinned = true)
    store.posts += post(2, "新作：星海拾荒者", "在废弃星港里捡到一位失忆的 AI，快来看看。", "推荐", 1)
    store.posts += post(3, "写作小贴士", "开场白写得具体一些，角色更容易入戏。", "教程", 3)
}
