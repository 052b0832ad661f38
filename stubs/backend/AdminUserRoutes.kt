// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's user pages (/api/admin/*): the overview's running figures counted from the store, the user list
// (search, status filter, edit, role, password, ban and unban, a user's conversations) and the beta list. Admins only,
// as in AdminRoutes.kt; a ban goes through Backend.setStatus, so the user's sessions end and sign-in answers "banned".
package backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonObject

private val betas = WeakHashMap<Store, MutableSet<Long>>()

/** The ids of the users on [store]'s beta list. */
fun betaUsers(store: Store): MutableSet<Long> = synchronized(betas) { betas.getOrPut(store) { mutableSetOf() } }

private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

private fun userJson(store: Store, u: UserRec): JsonObject {
    val convs = store.conversations.values.filter { it.userId == u.id }
    return JsonObject(u.toJson() + obj("beta" to (u.id in betaUsers(store)), "banReason" to u.banReason,
        "conversations" to convs.size, "messages" to convs.sumOf { c -> c.messages.count { it.role == "user" } }))
}

private fun Req.target(): UserRec = param("id").toLongOrNull()?.let { store.users[it] } ?: throw ApiError(404, "not_found", "用户不存在")

fun adminUserRoutes(r: Router) {
    r.get("/api/admin/overview") { q ->
        q.adminUser()
        val s = q.store; val today = LocalDate.now()
        val msgs = s.conversations.values.flatMap { it.messages }
        val paid = s.shop.orders.values.filter { it.status == "paid" }
        obj("users" to s.users.size, "newUsers" to s.users.values.count { day(it.createdAt) == today },
            "activeUsers" to s.users.values.count { it.lastLoginAt > 0 && day(it.lastLoginAt) == today },
            "banned" to s.users.values.count { it.status == "banned" }, "apps" to s.works.size,
            "conversations" to s.conversations.size, "messages" to msgs.size,
            "messagesToday" to msgs.count { day(it.createdAt) == today },
            "paidOrders" to paid.size, "revenue" to paid.sumOf { it.amount },
            "days" to (6 downTo 0).map { back ->
                val d = today.minusDays(back.toLong())
                obj("date" to d.toString().substring(5), "users" to s.users.values.count { day(it.createdAt) == d },
                    "messages" to msgs.count { day(it.createdAt) == d })
            })
    }
    r.get("/api/admin/users") { q ->
        q.adminUser()
        val text = q.query("q"); val status = q.query("status"); val beta = betaUsers(q.store)
        val list = q.store.users.values.filter { u ->
            (status.isEmpty() || u.status == status) && (q.query("beta") != "1" || u.id in beta) &&
                (text.isEmpty() || listOf(u.username, u.nickname, u.email, u.uid).any { it.contains(text, true) })
        }.sortedByDescending { it.id }
        obj(q.paged("users", list, 20) { userJson(q.store, it) })
    }
    r.patch("/api/admin/users/{id}") { q ->
        val u = q.target(); q.audit("编辑用户", u.username)
        if (q.str("nickname").isNotEmpty()) u.nickname = q.str("nickname")
        q.body["email"]?.let { u.email = q.str("email").lowercase() }
        if (q.str("role") in listOf("user", "admin") && u.role != "super") u.role = q.str("role")
        if (q.str("password").isNotEmpty()) { q.store.setPassword(u, q.str("password")); q.store.revokeAll(u) }
        if (q.str("status").isNotEmpty()) q.backend.setStatus(u.username, q.str("status"), q.str("reason"))
        q.bool("beta")?.let { if (it) betaUsers(q.store) += u.id else betaUsers(q.store) -= u.id }
        obj("user" to userJson(q.store, u))
    }
    r.post("/api/admin/users/{id}/role") { q ->
        val u = q.target(); q.audit("设置角色", u.username)
        if (q.str("role") !in listOf("user", "admin") || u.role == "super") throw ApiError(400, "bad_request", "角色无效")
        u.role = q.str("role")
        obj("user" to userJson(q.store, u))
    }
    r.post("/api/admin/users/{id}/ban") { q ->
        val u = q.target(); q.audit("封禁用户", u.username)
        q.backend.setStatus(u.username, "banned", q.str("reason"))
        obj("user" to userJson(q.store, u))
    }
    r.post("/api/admin/users/{id}/unban") { q ->
        val u = q.target(); q.audit("解除封禁", u.username)
        q.backend.setStatus(u.username, "active")
        obj("user" to userJson(q.store, u))
    }
    r.get("/api/admin/users/{id}/conversations") { q ->
        q.adminUser()
        val u = q.target()
        obj("conversations" to q.store.conversations.values.filter { it.userId == u.id }.sortedByDescending { it.updatedAt }.map { it.toJson() })
    }
}
