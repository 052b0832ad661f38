/*
 * Saves the security question and answer off the main thread, then sends a separate toggle only
 * when the wanted enabled flag differs from the saved user's, updating the shared states.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSecurityQuestion(
    busy: MutableState<Boolean>,
    repo: Repository,
    inputQ: MutableState<String>,
    inputA: MutableState<String>,
    user: MutableState<User?>,
    secEnabled: MutableState<Boolean>,
    message: MutableState<String>,
    dialog: MutableState<PfDialog?>
) {
    try {
        busy.value = true
        try {
            val u = withContext(Dispatchers.IO) { submitSecurityQuestion(repo, inputQ, inputA) }
            user.value = u
            // Compared against the user just returned, so the toggle runs only on a mismatch:
            // secEnabled true with securityEnabled false sends it, and a null user counts as
            // false.
            val currentEnabled = user.value?.securityEnabled ?: false; if (secEnabled.value != currentEnabled) { val u2 = withContext(Dispatchers.IO) { submitSecurityToggle(repo, secEnabled) }; user.value = u2 }
            message.value = "安全问题已保存"; dialog.value = null
        } catch (e: Exception) {
            message.value = e.message ?: "保存失败"
        }
        busy.value = false
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
