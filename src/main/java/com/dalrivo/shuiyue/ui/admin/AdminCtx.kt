package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.AdminApi

/**
 * Shared admin context: the admin API + a Toast hook.
 */
class AdminCtx(val api: AdminApi, val toast: (msg: String, ok: Boolean) -> Unit)
