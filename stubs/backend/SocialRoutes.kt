// Stand-in for the app's backend, written for development and tests (not the real server).
// The "me" tab's counts and the ban list. (Following, user pages and reports: ProfileRoutes.kt.)
package backend

fun socialRoutes(r: Router) {
    // No inbox yet: unread is 0.
    r.get("/api/me/stats") { q ->
        val u = q.user()
        obj("works" to q.store.works.values.count { it.authorId == u.id }, "followers" to q.store.social.followersOf(u.id).size, "following" to q.store.social.followingOf(u.id).size,
            "unread" to 0, "messages" to q.store.conversations.values.filter { it.userId == u.id }.sumOf { it.messages.size })
    }

    // "铁牢房": banned users, latest first.
    r.get("/api/ban/list") { q ->
        q.user()
        val list = q.store.users.values.filter { it.status == "banned" }.sortedByDescending { it.bannedAt }
        obj("users" to list.map {
            obj("id" to it.id, "uid" to it.uid, "username" to it.username, "nickname" to it.nickname,
                "avatarUrl" to it.avatarUrl, "avatarColor" to it.avatarColor, "bannedAt" to it.bannedAt, "following" to false)
        })
    }
}
