package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Request that sets the user's status to [next]. */
internal fun AdminCtx.patchUserStatus(u: JsonObject, next: String): suspend () -> Unit = {
    api.patch("/api/admin/users/${u.num("id")}", buildJsonObject { put("status", next) })
}
