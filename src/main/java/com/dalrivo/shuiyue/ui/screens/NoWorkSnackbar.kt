/*
 * Shows a fixed snackbar message. Cancellation is rethrown so the caller's coroutine still stops,
 * and any other exception is reported through ErrorBus.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.dalrivo.shuiyue.data.ErrorBus
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun showNoWorkSnackbar(snackbar: SnackbarHostState) {
    try {
        snackbar.showSnackbar(
            message = "当前会话没有关联作品",
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
