// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's endpoints (/api/admin/*) over the same store the app uses: sign-in, works, conversations,
// audit logs, client error reports, pay channels and orders, and the shop's tiers, month cards, gift packs and point
// logs. Every endpoint but the sign-in needs a token of a user whose role is "admin" or "super"; others get 403.
// Where the console's two generations of pages call one job by two paths, both are served.
package backend

import java.util.WeakHashMap
import kotlinx.serialization.json.JsonObject

/** A pay channel as the admin keeps it; the key itself is never sent back. */
class PayChannel(val id: Long) {
    var name = ""; var provider = "epay"; var payType = "alipay"; var apiUrl = ""; var pid = ""; var key = ""
    var notifyUrl = ""; var returnUrl = ""; var remark = ""; var enabled = true; var isDefault = false

    fun toJson() = obj("id" to id, "name" to name, "provider" to provider, "payType" to payType, "apiUrl" to apiUrl, "pid" to pid,
        "hasKey" to key.isNotEmpty(), "keyMasked" to if (key.isEmpty()) "" else "****" + key.takeLast(4), "notifyUrl" to notifyUrl,
        "returnUrl" to returnUrl, "remark" to remark, "enabled" to enabled, "isDefault" to isDefault)
}

/** The admin side's own state, one per [Store]: the audit log, client error reports and pay channels. */
class AdminState {
    val logs = mutableListOf<JsonObject>()           // newest first
    val clientErrors = mutableListOf<JsonObject>()   // newest first
    val channels = LinkedHashMap<Long, PayChannel>()
    var nextId = 1L
}

private val states = WeakHashMap<Store, AdminState>()

/** The admin state of [store] (tests put client error reports here: the app's reporting path is unknown). */
fun adminState(store: Store): AdminState = synchronized(states) { states.getOrPut(store) { AdminState() } }

private val Req.admin: AdminState get() = adminState(store)

/** The calling user if an admin; 401 without a valid token, 403 for anyone else. */
internal fun Req.adminUser(): UserRec {
    val u = user()
    if (u.role != "admin" && u.role != "super") throw ApiError(403, "forbidden", "需要管理员权限")
    return u
}

/** Checks the caller, then writes [title] to the audit log. */
internal fun Req.audit(title: String, target: String = ""): UserRec = adminUser().also { u ->
    val now = System.currentTimeMillis()
    admin.logs.add(0, obj("id" to admin.nextId++, "type" to "admin", "uid" to u.uid, "tokens" to 0, "costYuan" to 0.0,
        "title" to title, "time" to now, "detail" to "${exchange.requestMethod} ${exchange.requestURI.path} $body",
        "action" to title, "target" to target, "actor_id" to u.id, "actor_name" to u.username, "created_at" to now))
}

/** A number from the body ("" or absent = null). */
private fun Req.long(key: String): Long? = dbl(key)?.toLong() ?: str(key).toDoubleOrNull()?.toLong()
private fun Req.double(key: String): Double? = dbl(key) ?: str(key).toDoubleOrNull()

/** A switch from the body: true/false or "1"/"0". */
private fun Req.flag(key: String): Boolean? = bool(key) ?: when (str(key)) { "1", "true" -> true; "0", "false" -> false; else -> null }

/** One page of [list] as `{key: [...], total, page, pages}`. */
internal fun <T> Req.paged(key: String, list: List<T>, defaultSize: Int, json: (T) -> JsonObject): List<Pair<String, Any?>> {
    val size = (query("size").toIntOrNull() ?: defaultSize).coerceIn(1, 200)
    val page = (query("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    return listOf(key to list.drop((page - 1) * size).take(size).map(json), "total" to list.size, "page" to page,
        "pages" to maxOf(1, (list.size + size - 1) / size))
}

private fun appJson(store: Store, w: WorkRec, viewer: UserRec) = obj(
    "id" to w.id, "name" to w.name, "author" to w.author.ifBlank { store.users[w.authorId]?.nickname.orEmpty() },
    "subtitle" to w.subtitle, "category" to w.category, "mode" to w.mode, "tags" to w.tags, "coverSeed" to w.coverSeed, "sort" to 0,
    "heat" to w.heat, "avgRounds" to w.avgRounds, "intro" to w.intro, "greeting" to w.greeting, "persona" to w.persona,
    "plot" to w.plot, "memory" to w.memory, "official" to w.official, "status" to w.status, "rejectReason" to "",
    "isOwner" to (w.authorId == viewer.id), "visibility" to "public", "hidden" to false, "rating" to w.rating,
    "ratingCount" to w.ratingCount, "favorites" to w.favorites, "uses" to w.uses)

/** Writes the work form's fields that the body holds. */
private fun Req.applyWork(w: WorkRec) {
    if (str("name").isNotEmpty()) w.name = str("name")
    body["author"]?.let { w.author = str("author") }
    body["subtitle"]?.let { w.subtitle = str("subtitle") }
    if (str("category").isNotEmpty()) w.category = str("category")
    if (str("mode").isNotEmpty()) w.mode = str("mode")
    body["tags"]?.let { w.tags = str("tags").split(',', '，').map { it.trim() }.filter { it.isNotEmpty() } }
    long("coverSeed")?.let { w.coverSeed = it.toInt() }
    long("heat")?.let { w.seedHeat += it - w.heat }
    long("avgRounds")?.let { w.avgRounds = it }
    body["intro"]?.let { w.intro = str("intro") }
    body["greeting"]?.let { w.greeting = str("greeting") }
    body["persona"]?.let { w.persona = str("persona") }
    body["plot"]?.let { w.plot = str("plot") }
    body["memory"]?.let { w.memory = str("memory") }
    flag("official")?.let { w.official = it }
    if (str("status").isNotEmpty()) w.status = str("status")
    w.updatedAt = System.currentTimeMillis()
}

private fun Req.work(): WorkRec = param("id").toLongOrNull()?.let { store.works[it] } ?: throw ApiError(404, "not_found", "作品不存在")
private fun Req.conv(): ConvRec = param("id").toLongOrNull()?.let { store.conversations[it] } ?: throw ApiError(404, "not_found", "会话不存在")

private fun convJson(store: Store, c: ConvRec): JsonObject {
    val owner = store.users[c.userId]
    return obj("id" to c.id, "title" to c.title, "lastMessage" to c.messages.lastOrNull()?.content.orEmpty(),
        "messageCount" to c.messages.size, "avgRounds" to c.messages.count { it.role == "user" }, "updatedAt" to c.updatedAt,
        "uid" to owner?.uid.orEmpty(), "userName" to owner?.nickname.orEmpty(), "mode" to c.mode, "modelName" to c.modelName)
}

private fun Req.channel(id: Long?): PayChannel = id?.let { admin.channels[it] } ?: throw ApiError(404, "not_found", "支付通道不存在")

/** Writes the channel form's fields that the body holds; a default channel makes the others not default. */
private fun Req.applyChannel(c: PayChannel) {
    if (str("name").isNotEmpty()) c.name = str("name")
    if (str("apiUrl").isNotEmpty()) c.apiUrl = str("apiUrl")
    if (str("pid").isNotEmpty()) c.pid = str("pid")
    if (str("payType").isNotEmpty()) c.payType = str("payType")
    if (str("provider").isNotEmpty()) c.provider = str("provider")
    if (str("merchantKey").isNotEmpty()) c.key = str("merchantKey")
    body["notifyUrl"]?.let { c.notifyUrl = str("notifyUrl") }
    body["returnUrl"]?.let { c.returnUrl = str("returnUrl") }
    body["remark"]?.let { c.remark = str("remark") }
    flag("enabled")?.let { c.enabled = it }
    flag("isDefault")?.let { if (it) makeDefault(c) else c.isDefault = false }
}

private fun Req.makeDefault(c: PayChannel) { admin.channels.values.forEach { it.isDefault = it === c } }

private fun Req.order(no: String): OrderRec = store.shop.orders[no] ?: throw ApiError(404, "not_found", "订单不存在")

private fun orderJson(store: Store, o: OrderRec): JsonObject {
    val u = store.users[o.userId]
    return JsonObject(o.toJson() + obj("tradeNo" to o.orderNo, "userName" to u?.nickname.orEmpty(), "paidAmount" to if (o.status == "paid") o.amount else 0.0))
}

private fun tierJson(shop: Shop, t: TierRec) = obj("id" to t.id, "price" to t.price, "points" to t.points, "bonus" to t.bonus,
    "bonusRate" to if (t.points == 0L) 0.0 else Math.round(t.bonus * 100.0 / t.points) / 100.0, "badge" to t.badge,
    "sort" to shop.tiers.indexOf(t), "enabled" to true)

private fun <T> MutableList<T>.at(id: String, idOf: (T) -> String): Int =
    indexOfFirst { idOf(it) == id }.takeIf { it >= 0 } ?: throw ApiError(404, "not_found", "条目不存在")

fun adminRoutes(r: Router) {
    // ---- sign-in ----
    r.post("/api/admin/login") { q ->
        val u = q.store.byName(q.str("username")) ?: q.store.byEmail(q.str("username"))
        if (u == null || !q.store.checkPassword(u, q.str("password"))) throw ApiError(400, "invalid_credentials", "账号或密码错误")
        if (u.role != "admin" && u.role != "super") throw ApiError(403, "forbidden", "需要管理员权限")
        u.lastLoginAt = System.currentTimeMillis()
        obj("token" to q.store.issueToken(u), "user" to u.toJson())
    }

    // ---- works ----
    r.get("/api/admin/apps") { q ->
        val u = q.adminUser()
        val text = q.query("q"); val status = q.query("status")
        val list = q.store.works.values.filter { w ->
            (status.isEmpty() || w.status == status) && (text.isEmpty() || w.name.contains(text, true) ||
                w.author.contains(text, true) || w.tags.any { it.contains(text, true) })
        }.sortedByDescending { it.id }
        obj(q.paged("apps", list, 20) { appJson(q.store, it, u) })
    }
    r.post("/api/admin/apps") { q ->
        val u = q.audit("新增作品", q.str("name"))
        if (q.str("name").isEmpty()) throw ApiError(400, "bad_request", "作品名不能为空")
        val w = q.store.newWork(u, q.str("name")).also { q.applyWork(it) }
        obj("app" to appJson(q.store, w, u))
    }
    val saveWork: Handler = { q -> val w = q.work(); val u = q.audit("编辑作品", w.name); q.applyWork(w); obj("app" to appJson(q.store, w, u)) }
    r.post("/api/admin/apps/{id}", saveWork)
    r.patch("/api/admin/apps/{id}", saveWork)
    val deleteWork: Handler = { q -> val w = q.work(); q.audit("删除作品", w.name); q.store.works.remove(w.id); obj("ok" to true) }
    r.post("/api/admin/apps/{id}/delete", deleteWork)
    r.delete("/api/admin/apps/{id}", deleteWork)

    // ---- conversations ----
    r.get("/api/admin/conversations") { q ->
        q.adminUser()
        val text = q.query("q")
        val list = q.store.conversations.values.filter { text.isEmpty() || it.title.contains(text, true) }.sortedByDescending { it.updatedAt }
        obj(q.paged("conversations", list, 20) { convJson(q.store, it) })
    }
    r.get("/api/admin/conversations/{id}") { q ->
        q.adminUser()
        val c = q.conv(); val owner = q.store.users[c.userId]
        obj("conversation" to c.toJson(), "owner" to owner?.let { obj("nickname" to it.nickname, "username" to it.username) },
            "messages" to c.messages.map { it.toJson() })
    }
    val deleteConv: Handler = { q ->
        val c = q.conv(); q.audit("删除会话", c.title)
        q.store.conversations.remove(c.id); q.store.saves.values.removeAll { it.conversationId == c.id }
        obj("ok" to true)
    }
    r.post("/api/admin/conversations/{id}/delete", deleteConv)
    r.delete("/api/admin/conversations/{id}", deleteConv)

    // ---- audit logs, client errors ----
    r.get("/api/admin/logs") { q -> q.adminUser(); obj(q.paged("logs", q.admin.logs, 30) { it }) }
    r.get("/api/admin/client-errors") { q ->
        q.adminUser()
        val limit = (q.query("limit").toIntOrNull() ?: 200).coerceIn(1, 1000)
        obj("logs" to q.admin.clientErrors.take(limit), "total" to q.admin.clientErrors.size)
    }

    // ---- pay channels ----
    r.get("/api/admin/pay-channels") { q ->
        q.adminUser()
        obj("channels" to q.admin.channels.values.map { it.toJson() },
            "payTypes" to listOf(obj("value" to "alipay", "label" to "支付宝"), obj("value" to "wxpay", "label" to "微信支付")),
            "providers" to listOf(obj("value" to "epay", "label" to "易支付")))
    }
    r.post("/api/admin/pay-channels") { q ->
        q.audit("新增支付通道", q.str("name"))
        if (q.str("name").isEmpty() || q.str("apiUrl").isEmpty()) throw ApiError(400, "bad_request", "请填写通道名称与接口地址")
        val c = PayChannel(q.admin.nextId++).also { q.admin.channels[it.id] = it; q.applyChannel(it) }
        if (q.admin.channels.size == 1) q.makeDefault(c)
        obj("channel" to c.toJson())
    }
    val saveChannel: Handler = { q -> val c = q.channel(q.param("id").toLongOrNull()); q.audit("编辑支付通道", c.name); q.applyChannel(c); obj("channel" to c.toJson()) }
    r.put("/api/admin/pay-channels/{id}", saveChannel)
    r.patch("/api/admin/pay-channels/{id}", saveChannel)
    r.post("/api/admin/pay-channels/default") { q -> val c = q.channel(q.long("channel_id")); q.audit("设为默认通道", c.name); q.makeDefault(c); obj("ok" to true) }
    r.post("/api/admin/pay-channels/toggle") { q -> val c = q.channel(q.long("channel_id")); q.audit("启停支付通道", c.name); c.enabled = !c.enabled; obj("ok" to true) }
    val deleteChannel: (Req, Long?) -> JsonObject = { q, id -> val c = q.channel(id); q.audit("删除支付通道", c.name); q.admin.channels.remove(c.id); obj("ok" to true) }
    r.post("/api/admin/pay-channels/delete") { q -> deleteChannel(q, q.long("channel_id")) }
    r.delete("/api/admin/pay-channels/{id}") { q -> deleteChannel(q, q.param("id").toLongOrNull()) }
    // Only the address's form is checked: no payment service is reached from here.
    r.post("/api/admin/pay-channels/detect") { q ->
        q.adminUser()
        val url = (q.body["draft"] as? JsonObject)?.get("apiUrl")?.toString()?.trim('"').orEmpty()
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw ApiError(400, "bad_url", "接口地址需以 http:// 或 https:// 开头")
        obj("label" to "易支付")
    }
    r.post("/api/admin/pay-channels/test") { q ->
        val c = q.channel(q.long("id")); q.adminUser()
        obj("ok" to false, "message" to "「${c.name}」未连通：替身后端不连接支付服务")
    }

    // ---- orders ----
    r.get("/api/admin/orders") { q ->
        q.adminUser()
        val status = q.query("status"); val text = q.query("q")
        val list = q.store.shop.orders.values.filter {
            (status.isEmpty() || it.status == status) && (text.isEmpty() || it.orderNo.contains(text, true) || it.title.contains(text, true))
        }.reversed()
        val page = q.paged("records", list, 20) { orderJson(q.store, it) }
        obj(page + listOf("orders" to page.first().second, "paidAmount" to list.filter { it.status == "paid" }.sumOf { it.amount }))
    }
    // Delivers what a paid order bought; an unpaid one is refused (payments stay with the pay service).
    r.post("/api/admin/orders/delivery") { q ->
        val o = q.order(q.str("trade")); q.audit("订单发货", o.orderNo)
        if (o.status != "paid") throw ApiError(400, "not_paid", "订单未支付，不能发货")
        q.store.shop.deliver(q.store)
        obj("ok" to true)
    }
    r.post("/api/admin/orders/act") { q ->
        val o = q.order(q.str("trade"))
        when (q.str("type")) {
            "cancel" -> {
                q.audit("取消订单", o.orderNo)
                if (o.status != "pending") throw ApiError(400, "bad_state", "只有待支付的订单可以取消")
                o.status = "cancelled"
            }
            "delete" -> { q.audit("删除订单", o.orderNo); q.store.shop.orders.remove(o.orderNo) }
            else -> throw ApiError(400, "bad_request", "未知操作")
        }
        obj("ok" to true)
    }

    // ---- shop: tiers, month cards, gift packs, point logs ----
    r.get("/api/admin/recharge-tiers") { q -> q.adminUser(); val shop = q.store.shop; obj("tiers" to shop.tiers.map { tierJson(shop, it) }) }
    r.post("/api/admin/recharge-tiers") { q ->
        q.audit("新增充值档位", q.str("price"))
        val shop = q.store.shop
        val points = q.long("points") ?: 0L
        if ((q.double("price") ?: 0.0) <= 0.0 || points <= 0) throw ApiError(400, "bad_request", "金额与积分需大于 0")
        val t = TierRec("t${q.admin.nextId++}", q.double("price")!!, points, q.long("bonus") ?: 0L, q.str("badge"))
        shop.tiers.add((q.long("sort")?.toInt() ?: shop.tiers.size).coerceIn(0, shop.tiers.size), t)
        obj("tier" to tierJson(shop, t))
    }
    r.patch("/api/admin/recharge-tiers/{id}") { q ->
        val shop = q.store.shop
        val i = shop.tiers.at(q.param("id")) { it.id }; val old = shop.tiers[i]
        q.audit("编辑充值档位", old.id)
        val t = TierRec(old.id, q.double("price") ?: old.price, q.long("points") ?: old.points, q.long("bonus") ?: old.bonus,
            if (q.body.containsKey("badge")) q.str("badge") else old.badge)
        shop.tiers[i] = t
        obj("tier" to tierJson(shop, t))
    }
    r.delete("/api/admin/recharge-tiers/{id}") { q ->
        val shop = q.store.shop
        val i = shop.tiers.at(q.param("id")) { it.id }
        q.audit("删除充值档位", shop.tiers[i].id); shop.tiers.removeAt(i)
        obj("ok" to true)
    }
    r.get("/api/admin/month-cards") { q ->
        q.adminUser(); val shop = q.store.shop
        obj("cards" to shop.cards.map {
            obj("id" to it.id, "name" to it.name, "tag" to it.tag, "days" to it.days, "price" to it.price, "discount" to it.discount,
                "dailyPoints" to it.dailyPoints, "oncePoints" to it.oncePoints, "sort" to shop.cards.indexOf(it), "enabled" to true)
        })
    }
    r.patch("/api/admin/month-cards/{id}") { q ->
        val shop = q.store.shop
        val i = shop.cards.at(q.param("id")) { it.id }; val c = shop.cards[i]
        q.audit("编辑月卡", c.name)
        shop.cards[i] = CardItem(c.id, c.tier, q.str("name").ifEmpty { c.name }, q.double("price") ?: c.price, q.double("discount") ?: c.discount,
            q.long("dailyPoints") ?: c.dailyPoints, q.long("oncePoints") ?: c.oncePoints,
            if (q.body.containsKey("tag")) q.str("tag") else c.tag, q.long("days")?.toInt() ?: c.days)
        obj("ok" to true)
    }
    r.get("/api/admin/gift-packs") { q ->
        q.adminUser(); val shop = q.store.shop
        obj("packs" to shop.packs.map {
            obj("id" to it.id, "group" to it.group, "points" to it.points, "price" to it.price, "originPrice" to it.originPrice,
                "badge" to it.badge, "sort" to shop.packs.indexOf(it), "enabled" to true)
        })
    }
    r.patch("/api/admin/gift-packs/{id}") { q ->
        val shop = q.store.shop
        val i = shop.packs.at(q.param("id")) { it.id }; val p = shop.packs[i]
        q.audit("编辑礼包", p.id)
        shop.packs[i] = PackRec(p.id, q.str("group").ifEmpty { p.group }, q.long("points") ?: p.points, q.double("price") ?: p.price,
            q.double("originPrice") ?: p.originPrice, if (q.body.containsKey("badge")) q.str("badge") else p.badge)
        obj("ok" to true)
    }
    r.get("/api/admin/point-logs") { q ->
        q.adminUser()
        obj(q.paged("logs", q.store.shop.logs.reversed(), 30) { l ->
            val u = q.store.users[l.userId]
            JsonObject(l.toJson() + obj("userId" to l.userId, "userName" to u?.nickname.orEmpty(), "username" to u?.username.orEmpty(),
                "nickname" to u?.nickname.orEmpty(), "remark" to l.title))
        })
    }
}
