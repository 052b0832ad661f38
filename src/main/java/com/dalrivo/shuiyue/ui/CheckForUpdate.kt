/*
 * Asks the repository whether a newer Android build exists. An available update goes into
 * updateInfo; otherwise a toast reports up-to-date or the error.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.components.ToastCenter

internal suspend fun checkForUpdate(
    container: AppContainer,
    updateInfo: MutableState<VersionResponse?>,
) {
    // Any exception from the call is caught here and becomes an error toast.
    runCatching { container.repo.version("android", 357) }
        .onSuccess {
            if (it.hasUpdate) updateInfo.value = it
            else ToastCenter.show("当前已是最新版本")
        }
        .onFailure { ToastCenter.show(it.message ?: "检查更新失败", true) }
}
