/*
 * Logs out through AdminApi and runs onLogout only if that call succeeds; failures go to ErrorBus.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ErrorBus

internal suspend fun adminLogout(api: AdminApi, onLogout: () -> Unit) {
    try {
        api.logout()
        onLogout()
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
