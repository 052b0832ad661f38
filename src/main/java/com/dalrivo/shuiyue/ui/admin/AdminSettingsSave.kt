/*
 * Saves admin settings with a PATCH, toasts the result, then refreshes the site currency name;
 * saving is cleared after either outcome.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

internal suspend fun saveAdminSettings(ctx: AdminCtx, payload: JsonObject, saving: MutableState<Boolean>) {
    try {
        ctx.api.patch("/api/admin/settings", payload)
        ctx.toast("设置已保存", false)
        // 重新拉取站点配置，货币名称非空时更新
        val site = runCatching { ctx.api.getObject("/api/site") }.getOrNull()
        val currencyName = site?.str("currencyName").orEmpty()
        if (currencyName.isNotBlank()) {
            Currency.update(currencyName)
        }
    } catch (e: Exception) {
        ctx.toast(e.message ?: "保存失败", true)
    }
    saving.value = false
}
