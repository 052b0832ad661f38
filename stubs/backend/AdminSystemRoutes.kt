// Stand-in for the app's backend, written for development and tests (not the real server).
// The admin console's system pages (/api/admin/*): client nodes, mail and captcha settings (a test mail is printed,
// not sent), and the site settings that /api/site and /api/nodes then answer with. Admins only, as in AdminRoutes.kt.
package backend

import java.util.WeakHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The system settings of one [Store]. */
class SystemState {
    val site = linkedMapOf<String, JsonElement>("siteName" to JsonPrimitive("水月（开发服）"), "slogan" to JsonPrimitive("本地替身后端"),
        "allowRegister" to JsonPrimitive(true), "announcement" to JsonPrimitive(""), "currencyName" to JsonPrimitive("灵汐"))
    val auth = linkedMapOf<String, JsonElement>("mailEnabled" to JsonPrimitive(false), "gtEnabled" to JsonPrimitive(false))
    val nodes = LinkedHashMap<Long, JsonObject>()
    var nextId = 1L
}

private val systems = WeakHashMap<Store, SystemState>()

fun systemState(store: Store): SystemState = synchronized(systems) { systems.getOrPut(store) { SystemState() } }

/** The site settings as /api/site sends them. */
fun siteSettings(store: Store): Map<String, JsonElement> = systemState(store).site.toMap()

/** The enabled nodes the admin added, in their sort order, as /api/nodes sends them. */
fun adminNodes(store: Store): List<JsonObject> = systemState(store).nodes.values
    .filter { (it["enabled"] as? JsonPrimitive)?.content == "true" }.sortedBy { (it["sort"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0 }
    .map { obj("id" to "node-${it["id"]}", "name" to it["name"], "url" to it["url"], "builtin" to false) }

internal fun Req.adminOnly() { adminUser() }

/** The body's values for [keys] that it holds. */
private fun Req.picked(keys: List<String>): Map<String, JsonElement> = body.filterKeys { it in keys }

fun adminSystemRoutes(r: Router) {
    r.get("/api/admin/nodes") { q ->
        q.adminOnly()
        synchronized(q.store) { obj("nodes" to systemState(q.store).nodes.values.toList()) }
    }
    val nodeKeys = listOf("name", "url", "sort", "enabled")
    r.post("/api/admin/nodes") { q ->
        q.adminOnly()
        if (q.str("name").isEmpty() || q.str("url").isEmpty()) throw ApiError(400, "bad_request", "名称和地址必填")
        synchronized(q.store) {
            val s = systemState(q.store); val id = s.nextId++
            s.nodes[id] = JsonObject(mapOf("id" to JsonPrimitive(id), "sort" to JsonPrimitive(0), "enabled" to JsonPrimitive(true)) + q.picked(nodeKeys))
            obj("node" to s.nodes[id])
        }
    }
    r.patch("/api/admin/nodes/{id}") { q ->
        q.adminOnly()
        synchronized(q.store) {
            val s = systemState(q.store); val id = q.param("id").toLongOrNull()
            val n = s.nodes[id] ?: throw ApiError(404, "not_found", "节点不存在")
            s.nodes[id!!] = JsonObject(n + q.picked(nodeKeys))
            obj("node" to s.nodes[id])
        }
    }
    r.delete("/api/admin/nodes/{id}") { q ->
        q.adminOnly()
        synchronized(q.store) { systemState(q.store).nodes.remove(q.param("id").toLongOrNull()) ?: throw ApiError(404, "not_found", "节点不存在") }
        obj("ok" to true)
    }

    // Secrets (captchaKey, smtpPass) are kept but only said to be set; a blank one leaves the stored one.
    val secrets = listOf("captchaKey", "smtpPass")
    r.get("/api/admin/auth-settings") { q ->
        q.adminOnly()
        synchronized(q.store) {
            val a = systemState(q.store).auth
            JsonObject(a.filterKeys { it !in secrets } + mapOf("captchaKeySet" to JsonPrimitive(a["captchaKey"] != null),
                "smtpPassSet" to JsonPrimitive(a["smtpPass"] != null)))
        }
    }
    r.patch("/api/admin/auth-settings") { q ->
        q.adminOnly()
        synchronized(q.store) {
            systemState(q.store).auth += q.picked(listOf("mailEnabled", "gtEnabled", "captchaId", "smtpHost", "smtpPort", "smtpUser", "smtpFrom") +
                secrets.filter { q.str(it).isNotEmpty() })
        }
        obj("ok" to true)
    }
    r.post("/api/admin/auth-settings/test-mail") { q ->
        q.adminOnly()
        if (!q.str("to").contains('@')) throw ApiError(400, "bad_request", "请填写收件邮箱")
        val from = synchronized(q.store) { (systemState(q.store).auth["smtpFrom"] as? JsonPrimitive)?.content.orEmpty() }
        println("[stand-in mail] from <$from> to <${q.str("to")}>: 测试邮件 —— 邮件配置可用")
        obj("ok" to true)
    }

    r.get("/api/admin/settings") { q ->
        q.adminOnly()
        synchronized(q.store) { JsonObject(siteSettings(q.store)) }
    }
    r.patch("/api/admin/settings") { q ->
        q.adminOnly()
        synchronized(q.store) { systemState(q.store).site += q.picked(listOf("siteName", "slogan", "allowRegister", "announcement", "currencyName")) }
        obj("ok" to true)
    }
}
