package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Request that sets the user's password to [pw]. */
internal fun AdminCtx.patchUserPassword(u: JsonObject, pw: String): suspend () -> Unit = {
    api.patch("/api/admin/users/${u.num("id")}", buildJsonObject { put("password", pw) })
}
