// Stand-in for the app's backend, written for development and tests (not the real server).
// User pages and the follow graph: /api/users/{id}[/apps|/followers|/following|/follow], /api/reports.
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Who follows whom (oldest first) and the reports received. Reached as `store.social`. */
class SocialGraph {
    private val follows = LinkedHashSet<Pair<Long, Long>>()        // (follower id, followed id)
    val reports = mutableListOf<JsonObject>()

    fun follows(from: Long, to: Long) = (from to to) in follows
    fun follow(from: Long, to: Long) { follows += from to to }
    fun unfollow(from: Long, to: Long) { follows -= from to to }
    /** Ids following [id], latest first. */
    fun followersOf(id: Long) = follows.filter { it.second == id }.map { it.first }.reversed()
    /** Ids [id] follows, latest first. */
    fun followingOf(id: Long) = follows.filter { it.first == id }.map { it.second }.reversed()
}

private const val USERS_PER_PAGE = 20

/** The works listed on [u]'s page: published ones, and not the anonymous ones unless [viewer] wrote them. */
private fun worksOf(store: Store, u: UserRec, viewer: UserRec) =
    store.works.values.filter { it.authorId == u.id && it.status == "published" && (!it.anonymous || viewer.id == u.id) }
        .sortedByDescending { it.createdAt }

/** The app's `SocialStats` for [u]. */
private fun statsOf(store: Store, u: UserRec, viewer: UserRec) = obj(
    "works" to worksOf(store, u, viewer).size, "followers" to store.social.followersOf(u.id).size,
    "following" to store.social.followingOf(u.id).size, "likes" to worksOf(store, u, viewer).sumOf { it.likes }, "unread" to 0,
)

private fun target(q: Req): UserRec =
    q.param("id").toLongOrNull()?.let { q.store.users[it] }?.takeIf { it.status != "disabled" }
        ?: throw ApiError(404, "not_found", "用户不存在")

/** One page of [ids] as the app's `UserListResponse`; `following` is whether the caller follows each. */
private fun userPage(q: Req, viewer: UserRec, ids: List<Long>): JsonObject {
    val page = (q.query("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    val list = ids.mapNotNull { q.store.users[it] }
    return obj(
        "users" to list.drop((page - 1) * USERS_PER_PAGE).take(USERS_PER_PAGE).map {
            obj("id" to it.id, "username" to it.username, "nickname" to it.nickname, "avatarUrl" to it.avatarUrl,
                "avatarColor" to it.avatarColor, "uid" to it.uid, "following" to q.store.social.follows(viewer.id, it.id))
        },
        "total" to list.size, "page" to page, "pages" to maxOf(1, (list.size + USERS_PER_PAGE - 1) / USERS_PER_PAGE),
    )
}

fun profileRoutes(r: Router) {
    r.get("/api/users/{id}") { q ->
        val viewer = q.user()
        val u = target(q)
        obj(
            "user" to obj("id" to u.id, "username" to u.username, "nickname" to u.nickname, "avatarUrl" to u.avatarUrl,
                "avatarColor" to u.avatarColor, "uid" to u.uid, "gender" to u.gender, "ipRegion" to "", "ipCountry" to "",
                "geoConfirmed" to false, "createdAt" to u.createdAt, "isSelf" to (u.id == viewer.id)),
            "stats" to statsOf(q.store, u, viewer),
            "relation" to obj("following" to q.store.social.follows(viewer.id, u.id), "followedBy" to q.store.social.follows(u.id, viewer.id)),
        )
    }

    r.get("/api/users/{id}/apps") { q ->
        val viewer = q.user()
        val list = worksOf(q.store, target(q), viewer)
        val size = (q.query("size").toIntOrNull() ?: 12).coerceIn(1, 100)
        val page = (q.query("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        obj("apps" to list.drop((page - 1) * size).take(size).map { workJson(q.store, it, viewer) },
            "total" to list.size, "page" to page, "size" to size, "pages" to maxOf(1, (list.size + size - 1) / size))
    }

    r.get("/api/users/{id}/followers") { q -> val v = q.user(); userPage(q, v, q.store.social.followersOf(target(q).id)) }
    r.get("/api/users/{id}/following") { q -> val v = q.user(); userPage(q, v, q.store.social.followingOf(target(q).id)) }

    // Following or not, the answer carries the followed user's new counts.
    r.post("/api/users/{id}/follow") { q ->
        val viewer = q.user()
        val u = target(q)
        if (u.id == viewer.id) throw ApiError(400, "bad_request", "不能关注自己")
        q.store.social.follow(viewer.id, u.id)
        obj("ok" to true, "following" to true, "stats" to statsOf(q.store, u, viewer))
    }

    r.delete("/api/users/{id}/follow") { q ->
        val viewer = q.user()
        val u = target(q)
        q.store.social.unfollow(viewer.id, u.id)
        obj("ok" to true, "following" to false, "stats" to statsOf(q.store, u, viewer))
    }

    r.post("/api/reports") { q ->
        val viewer = q.user()
        val id = (q.body["targetUserId"] as? JsonPrimitive)?.longOrNull
        val u = id?.let { q.store.users[it] } ?: throw ApiError(404, "not_found", "被举报的用户不存在")
        if (u.id == viewer.id) throw ApiError(400, "bad_request", "不能举报自己")
        q.store.social.reports += obj(
            "id" to q.store.social.reports.size + 1, "reporterId" to viewer.id, "targetUserId" to u.id, "scene" to q.str("scene"),
            "reason" to q.str("reason"), "messageIds" to q.body["messageIds"], "createdAt" to System.currentTimeMillis(),
        )
        obj("ok" to true, "message" to "举报已提交")
    }
}
