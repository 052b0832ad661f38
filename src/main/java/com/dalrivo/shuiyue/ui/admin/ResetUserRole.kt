package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Request that puts the user back to the plain "user" role. */
internal fun AdminCtx.resetUserRole(u: JsonObject): suspend () -> Unit = {
    api.post("/api/admin/users/${u.num("id")}/role", buildJsonObject { put("role", "user") })
}
