package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Updates an existing user [u] from [body], or creates a new user when [u] is null. */
internal fun AdminCtx.saveUser(u: JsonObject?, body: JsonObject): suspend () -> Unit = {
    if (u != null) {
        // Only nickname, email and role are copied on update; any other field in body is not sent.
        api.patch("/api/admin/users/${u.num("id")}", buildJsonObject {
            put("nickname", body.str("nickname")); put("email", body.str("email"))
            // The role of a super user is never changed here
            if (u.str("role") != "super") put("role", body.str("role"))
        })
    } else {
        // Creation sends the whole body unchanged.
        api.post("/api/admin/users", body)
    }
}
