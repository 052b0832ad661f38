/*
 * Signs in through AdminApi and writes any failure message into the error state; busy is reset in
 * finally whatever the outcome.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.obj
import com.dalrivo.shuiyue.data.str

private suspend fun adminLogin(
    api: AdminApi,
    onSuccess: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val res = api.login(username.value.trim(), password.value)
        if (res.obj("user").str("role") != "admin") {
            // If the account's role is not admin, clear is called and an error is set instead of
            // running onSuccess.
            api.clear()
            error.value = "该账号不是管理员"
        } else {
            onSuccess()
        }
    } catch (e: Exception) {
        error.value = e.message ?: "登录失败"
    } finally {
        busy.value = false
    }
}
