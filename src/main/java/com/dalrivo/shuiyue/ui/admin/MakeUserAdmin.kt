package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Request that gives the user the "admin" role. */
internal fun AdminCtx.makeUserAdmin(u: JsonObject): suspend () -> Unit = {
    api.post("/api/admin/users/${u.num("id")}/role", buildJsonObject { put("role", "admin") })
}
