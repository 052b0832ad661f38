// Stand-in for the app's backend, written for development and tests (not the real server).
// Wallet and shop: recharge tiers, month cards, gift packs, orders, point logs, daily check-in, level and invite.
// No payment service stands behind it: every order stays "pending". Only test code sets one "paid"; a paid order
// is then delivered (points, a month card) the next time the wallet, the order or the cards are read.
package backend

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

class TierRec(val id: String, val price: Double, val points: Long, val bonus: Long, val badge: String)
class CardItem(val id: String, val tier: String, val name: String, val price: Double, val discount: Double,
               val dailyPoints: Long, val oncePoints: Long, val tag: String, val days: Int = 30)
class PackRec(val id: String, val group: String, val points: Long, val price: Double, val originPrice: Double, val badge: String)

/** An order (the app's `ShopOrder`). [qr] and [payUrl] lead to a payment no one can make here. */
class OrderRec(val id: Long, val orderNo: String, val userId: Long, val kind: String, val itemId: String, val title: String,
               val amount: Double, val originAmount: Double, val points: Long, val bonus: Long, val payMethod: String,
               val quantity: Int, val qr: String, val payUrl: String) {
    var status = "pending"
    var paidAt = 0L
    var delivered = false
    val createdAt = System.currentTimeMillis()
    /**
     * This time is only reported in toJson and nothing here acts on it, so an order past it still
     * reads "pending".
     */
    val expireAt = createdAt + 15 * 60_000

    fun toJson() = obj("id" to id, "orderNo" to orderNo, "kind" to kind, "itemId" to itemId, "title" to title,
        "amount" to amount, "originAmount" to originAmount, "points" to points, "bonus" to bonus, "payMethod" to payMethod,
        "quantity" to quantity, "status" to status, "createdAt" to createdAt, "qr" to qr, "payUrl" to payUrl,
        "expireAt" to expireAt, "paidAt" to paidAt)
}

class PointLogRec(val id: Long, val userId: Long, val delta: Long, val balance: Long, val kind: String, val title: String, val ref: String) {
    val createdAt = System.currentTimeMillis()
    fun toJson() = obj("id" to id, "delta" to delta, "balance" to balance, "kind" to kind, "title" to title, "ref" to ref, "createdAt" to createdAt)
}

/** A month card a user holds (the app's `UserMonthCard`); [claimed] are the days its daily points were taken. */
class UserCardRec(val id: Long, val userId: Long, val card: CardItem, val startAt: Long, val expireAt: Long) {
    val claimed = sortedSetOf<LocalDate>()
    val active get() = System.currentTimeMillis() < expireAt
    fun toJson() = obj("id" to id, "cardId" to card.id, "tier" to card.tier, "name" to card.name, "startAt" to startAt,
        "expireAt" to expireAt, "dailyPoints" to card.dailyPoints, "lastClaimAt" to (claimed.lastOrNull()?.let { day(it) } ?: 0L),
        "active" to active)
}

private fun day(d: LocalDate) = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
private fun today() = LocalDate.now(ZoneId.systemDefault())

/** The shop's state, one per [Store]. */
class Shop {
    val tiers = mutableListOf(TierRec("t6", 6.0, 600, 0, ""), TierRec("t30", 30.0, 3000, 300, "热门"),
        TierRec("t98", 98.0, 9800, 1470, ""), TierRec("t328", 328.0, 32800, 6560, "超值"))
    val cards = mutableListOf(CardItem("mc-basic", "basic", "小月卡", 30.0, 25.0, 100, 300, "新人特惠"),
        CardItem("mc-pro", "pro", "大月卡", 68.0, 58.0, 300, 1000, "每日最多"))
    val packs = mutableListOf(PackRec("g-new", "新手", 1200, 6.0, 12.0, "限购一次"), PackRec("g-week", "进阶", 5000, 25.0, 30.0, ""),
        PackRec("g-big", "进阶", 12000, 58.0, 72.0, "超值"))
    val orders = LinkedHashMap<String, OrderRec>()         // order no → order
    val logs = mutableListOf<PointLogRec>()
    val checkins = HashMap<Long, java.util.TreeMap<LocalDate, Long>>() // user id → day → points got
    val userCards = mutableListOf<UserCardRec>()
    private var nextId = 1L

    /** Moves [u]'s balance by [delta] and writes it to the point log (check-in, claims, red packets, spending). */
    fun credit(u: UserRec, delta: Long, kind: String, title: String, ref: String = "") {
        u.points += delta
        logs += PointLogRec(nextId++, u.id, delta, u.points, kind, title, ref)
    }

    fun newOrder(u: UserRec, kind: String, itemId: String, title: String, amount: Double, originAmount: Double, points: Long,
                 bonus: Long, payMethod: String, quantity: Int, base: String): OrderRec {
        val id = nextId++
        val no = "SY%d%06d".format(System.currentTimeMillis(), id)
        // Alipay opens a pay page, other methods show a code to scan; neither leads to a real payment.
        val (qr, url) = if (payMethod.contains("alipay")) "" to "$base/pay/$no" else "weixin://wxpay/bizpayurl?pr=$no" to ""
        return OrderRec(id, no, u.id, kind, itemId, title, amount, originAmount, points, bonus, payMethod, quantity, qr, url)
            .also { orders[no] = it }
    }

    /** Delivers what paid, undelivered orders bought. */
    fun deliver(store: Store) {
        orders.values.filter { it.status == "paid" && !it.delivered }.forEach { o ->
            o.delivered = true
            if (o.paidAt == 0L) o.paidAt = System.currentTimeMillis()
            val u = store.users[o.userId] ?: return@forEach
            if (o.kind == "monthcard") {
                val card = cards.first { it.id == o.itemId }
                val from = userCards.filter { it.userId == u.id && it.card.id == card.id && it.active }.maxOfOrNull { it.expireAt }
                    ?: System.currentTimeMillis()
                userCards += UserCardRec(nextId++, u.id, card, System.currentTimeMillis(), from + card.days * o.quantity * 86_400_000L)
            }
            if (o.points + o.bonus > 0) credit(u, o.points + o.bonus, o.kind, o.title, o.orderNo)
        }
    }

    fun streak(userId: Long): Int {
        val days = checkins[userId] ?: return 0
        var d = if (today() in days) today() else today().minusDays(1)
        var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    fun checkinStatus(u: UserRec): Map<String, Any?> {
        val days = checkins[u.id] ?: java.util.TreeMap()
        val checked = today() in days
        val streak = streak(u.id)
        val next = streak + 1 // tomorrow's streak once checked in today, today's otherwise
        return mapOf("checkedToday" to checked, "streak" to streak, "nextStreak" to next, "nextPoints" to CYCLE[(next - 1) % CYCLE.size],
            "cycle" to CYCLE, "cycleDay" to ((if (checked) streak else next) - 1) % CYCLE.size + 1, "starDust" to days.values.sum(),
            "totalCheckin" to days.size, "month" to YearMonth.from(today()).toString())
    }

    fun totalRecharge(u: UserRec) = orders.values.filter { it.userId == u.id && it.status == "paid" }.sumOf { it.amount }

    /** Those who signed up with [u]'s invite code, and those of them with a paid order. */
    fun invited(store: Store, u: UserRec) = store.users.values.filter { it.invitedBy == u.id }
        .let { all -> all to all.filter { i -> orders.values.any { it.userId == i.id && it.status == "paid" } } }

    /** Invite experience: 20 an invited user, and 50 more for each of them who has paid. */
    fun inviteExp(store: Store, u: UserRec) = invited(store, u).let { (all, paid) -> 20L * all.size + 50L * paid.size }

    companion object {
        val CYCLE = listOf(10, 20, 30, 40, 50, 60, 100)
        val RULES = listOf("每天可签到一次，连续签到 7 天为一轮，奖励逐日递增", "断签后从第 1 天重新计算", "签到所得灵汐即时到账")
    }
}

private fun Req.shop(): Shop = store.shop.also { it.deliver(store) }

private fun Req.payMethod(): String = str("payMethod").ifEmpty { "alipay" }

fun shopRoutes(r: Router) {
    r.get("/api/shop/meta") { _ ->
        obj("payMethods" to listOf(
            obj("code" to "alipay", "name" to "支付宝", "icon" to "alipay", "recommend" to true, "primary" to true),
            obj("code" to "wxpay", "name" to "微信支付", "icon" to "wxpay", "recommend" to false, "primary" to false)),
            "checkinRules" to Shop.RULES, "giftRules" to listOf("礼包灵汐支付后到账", "礼包不退不换"),
            "payReady" to true, "payChannelName" to "替身通道（不收款）", "payChannelType" to "standin")
    }

    r.get("/api/wallet") { q ->
        val u = q.user(); val shop = q.shop()
        obj("wallet" to obj("points" to u.points, "totalRecharge" to shop.totalRecharge(u), "totalCheckin" to (shop.checkins[u.id]?.size ?: 0)),
            "logs" to shop.logs.filter { it.userId == u.id }.reversed().take(100).map { it.toJson() },
            "orders" to shop.orders.values.filter { it.userId == u.id }.reversed().map { it.toJson() })
    }

    r.get("/api/recharge/tiers") { q ->
        obj("tiers" to q.store.shop.tiers.map {
            obj("id" to it.id, "price" to it.price, "points" to it.points, "bonus" to it.bonus,
                "bonusRate" to Math.round(it.bonus * 100.0 / it.points) / 100.0, "badge" to it.badge)
        })
    }

    r.post("/api/recharge") { q ->
        val u = q.user(); val shop = q.shop()
        val t = shop.tiers.firstOrNull { it.id == q.str("tierId") } ?: throw ApiError(404, "not_found", "充值档位不存在")
        val o = shop.newOrder(u, "recharge", t.id, "充值 ${t.points} 灵汐", t.price, t.price, t.points, t.bonus, q.payMethod(), 1, q.backend.baseUrl)
        obj("order" to o.toJson(), "qrKind" to (if (o.qr.isNotEmpty()) "qr" else "url"), "payError" to "")
    }

    r.get("/api/pay/order/{no}") { q ->
        val u = q.user(); val shop = q.shop()
        val o = shop.orders[q.param("no")]?.takeIf { it.userId == u.id } ?: throw ApiError(404, "not_found", "订单不存在")
        val paid = o.status == "paid"
        obj("order" to o.toJson(), "paid" to paid,
            "wallet" to if (paid) obj("points" to u.points, "totalRecharge" to shop.totalRecharge(u), "totalCheckin" to (shop.checkins[u.id]?.size ?: 0)) else null)
    }

    // The pay page an Alipay order links to: nothing can be paid here.
    r.get("/pay/{no}") { q ->
        val o = q.store.shop.orders[q.param("no")] ?: throw ApiError(404, "not_found", "订单不存在")
        Reply(200, "text/html; charset=utf-8", "<p>订单 ${o.orderNo}（${o.title}）：支付服务在此不可用，订单保持待支付。</p>".toByteArray())
    }

    r.get("/api/monthcards") { q ->
        val u = q.user(); val shop = q.shop()
        obj("cards" to shop.cards.map {
            obj("id" to it.id, "tier" to it.tier, "name" to it.name, "days" to it.days, "price" to it.price, "discount" to it.discount,
                "dailyPoints" to it.dailyPoints, "oncePoints" to it.oncePoints, "coverSeed" to shop.cards.indexOf(it), "tag" to it.tag)
        }, "mine" to shop.userCards.filter { it.userId == u.id && it.active }.map { it.toJson() })
    }

    r.post("/api/monthcards/buy") { q ->
        val u = q.user(); val shop = q.shop()
        val c = shop.cards.firstOrNull { it.id == q.str("cardId") } ?: throw ApiError(404, "not_found", "月卡不存在")
        val n = (q.str("quantity").toIntOrNull() ?: 1).coerceIn(1, 12)
        val o = shop.newOrder(u, "monthcard", c.id, if (n == 1) c.name else "${c.name} ×$n", c.discount * n, c.price * n,
            c.oncePoints * n, 0, q.payMethod(), n, q.backend.baseUrl)
        obj("order" to o.toJson(), "qrKind" to (if (o.qr.isNotEmpty()) "qr" else "url"), "payError" to "")
    }

    // Today's daily points of every active card not claimed today.
    r.post("/api/monthcards/claim") { q ->
        val u = q.user(); val shop = q.shop()
        val mine = shop.userCards.filter { it.userId == u.id && it.active }
        if (mine.isEmpty()) throw ApiError(400, "no_card", "还没有生效中的月卡")
        val open = mine.filter { today() !in it.claimed }
        if (open.isEmpty()) throw ApiError(409, "claimed", "今日月卡灵汐已领取")
        open.forEach { it.claimed += today() }
        val points = open.sumOf { it.card.dailyPoints }
        shop.credit(u, points, "monthcard_daily", "月卡每日领取", open.joinToString(",") { it.card.id })
        obj("ok" to true, "points" to points, "streak" to open.maxOf { it.claimed.size }, "message" to "领取成功")
    }

    r.get("/api/gifts") { q ->
        val shop = q.store.shop
        val group = q.query("group")
        obj("groups" to shop.packs.map { it.group }.distinct(),
            "packs" to shop.packs.filter { group.isEmpty() || it.group == group }.map {
                obj("id" to it.id, "group" to it.group, "points" to it.points, "price" to it.price, "originPrice" to it.originPrice,
                    "badge" to it.badge, "coverSeed" to shop.packs.indexOf(it))
            })
    }

    r.post("/api/gifts/buy") { q ->
        val u = q.user(); val shop = q.shop()
        val p = shop.packs.firstOrNull { it.id == q.str("packId") } ?: throw ApiError(404, "not_found", "礼包不存在")
        val o = shop.newOrder(u, "gift", p.id, "${p.group}礼包 ${p.points} 灵汐", p.price, p.originPrice, p.points, 0, q.payMethod(), 1, q.backend.baseUrl)
        obj("order" to o.toJson(), "qrKind" to (if (o.qr.isNotEmpty()) "qr" else "url"), "payError" to "")
    }

    r.get("/api/checkin") { q ->
        val u = q.user(); val shop = q.shop()
        val days = shop.checkins[u.id] ?: java.util.TreeMap()
        val month = runCatching { YearMonth.parse(q.query("month")) }.getOrNull() ?: YearMonth.from(today())
        val first = month.atDay(1)
        val start = first.minusDays(first.dayOfWeek.value - 1L) // weeks start on Monday
        val weeks = (first.dayOfWeek.value - 1 + month.lengthOfMonth() + 6) / 7
        val cells = (0 until weeks * 7).map { start.plusDays(it.toLong()) }.map { d ->
            obj("day" to d.dayOfMonth, "date" to d.toString(), "inMonth" to (YearMonth.from(d) == month), "checked" to (d in days),
                "today" to (d == today()), "future" to d.isAfter(today()))
        }
        obj("status" to shop.checkinStatus(u),
            "calendar" to obj("month" to month.toString(), "year" to month.year, "monthIndex" to month.monthValue, "cells" to cells),
            "rules" to Shop.RULES)
    }

    r.post("/api/checkin") { q ->
        val u = q.user(); val shop = q.shop()
        val days = shop.checkins.getOrPut(u.id) { java.util.TreeMap() }
        if (today() in days) throw ApiError(409, "already_checked", "今天已经签到过了，明天再来吧")
        val streak = shop.streak(u.id) + 1
        val points = Shop.CYCLE[(streak - 1) % Shop.CYCLE.size].toLong()
        days[today()] = points
        shop.credit(u, points, "checkin", "每日签到（连续 $streak 天）")
        obj("ok" to true, "points" to points, "streak" to streak, "status" to shop.checkinStatus(u), "message" to "签到成功")
    }

    r.get("/api/checkin/records") { q ->
        val u = q.user(); val shop = q.shop()
        val limit = (q.query("limit").toIntOrNull() ?: 30).coerceIn(1, 100)
        val days = shop.checkins[u.id] ?: java.util.TreeMap()
        // Each day's streak: one more than the day before's when that day was checked in too.
        var run = 0; var prev: LocalDate? = null
        val records = days.entries.map { (d, p) ->
            run = if (prev == d.minusDays(1)) run + 1 else 1; prev = d
            obj("id" to day(d), "day" to d.toString(), "points" to p, "streak" to run, "createdAt" to day(d))
        }
        obj("records" to records.reversed().take(limit))
    }

    // Experience: 10 a yuan paid, invites (Shop.inviteExp), 20 a published work, 5 a check-in, and 1 a message sent (at most 10 a day).
    r.get("/api/level") { q ->
        val me = q.user(); val shop = q.shop()
        fun detail(u: UserRec): List<Pair<String, Long>> {
            val sent = q.store.conversations.values.filter { it.userId == u.id }.flatMap { it.messages }.filter { it.role == "user" }
                .groupingBy { java.time.Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() }.eachCount()
            return listOf("recharge" to Math.round(shop.totalRecharge(u) * 10),
                "invite" to shop.inviteExp(q.store, u),
                "create" to 20L * q.store.works.values.count { it.authorId == u.id && it.status == "published" },
                "medal" to 0L,
                "checkin" to 5L * (shop.checkins[u.id]?.size ?: 0),
                "active" to sent.values.sumOf { minOf(it, 10) }.toLong(),
                "activeToday" to minOf(sent[today()] ?: 0, 10).toLong())
        }
        fun exp(u: UserRec) = detail(u).filter { it.first != "activeToday" }.sumOf { it.second }
        val d = detail(me).toMap()
        val exp = exp(me)
        val level = (exp / 100).toInt() + 1
        val labels = mapOf("recharge" to "充值", "invite" to "邀请", "create" to "创作", "medal" to "勋章", "checkin" to "签到", "active" to "活跃")
        obj("level" to level, "exp" to exp, "levelExp" to exp % 100, "levelNeed" to 100, "progress" to (exp % 100) / 100.0,
            "rank" to q.store.users.values.count { exp(it) > exp } + 1,
            "benefits" to obj("discountUnlocked" to (level >= 3), "refundUnlocked" to (level >= 5), "discountDaily" to (if (level >= 3) level else 0),
                "discountPerApp" to (if (level >= 3) 1 else 0), "refundDaily" to (if (level >= 5) level / 5 else 0), "galleryCapacity" to 100 + 20 * (level - 1)),
            "todayDetail" to listOf(obj("key" to "checkin", "label" to "签到", "amount" to if (today() in (shop.checkins[me.id] ?: emptyMap())) 5 else 0),
                obj("key" to "active", "label" to "活跃", "amount" to d["activeToday"])),
            "totalDetail" to labels.map { (k, l) -> obj("key" to k, "label" to l, "amount" to d[k]) },
            "activeTodayUsed" to d["activeToday"], "activeDailyLimit" to 10)
    }

    r.get("/api/invite") { q ->
        val u = q.user(); val shop = q.shop()
        val code = u.inviteCode
        val (invited, paid) = shop.invited(q.store, u)
        val link = "${q.backend.baseUrl}/invite/$code"
        val backup = "${q.backend.baseUrl}/register?invite=$code"
        obj("code" to code, "link" to link, "backupLink" to backup,
            "shareText" to "我在水月写故事、聊剧情，用我的邀请码 $code 注册一起玩：$link",
            "backupShareText" to "我在水月写故事、聊剧情，用我的邀请码 $code 注册一起玩：$backup",
            "invitedCount" to invited.size, "paidCount" to paid.size, "earnedExp" to shop.inviteExp(q.store, u),
            "invited" to invited.map { obj("id" to it.id, "nickname" to it.nickname, "createdAt" to it.createdAt) })
    }
}
