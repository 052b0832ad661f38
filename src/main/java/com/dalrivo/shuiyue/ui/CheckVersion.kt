package com.dalrivo.shuiyue.ui

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.BuildConfig
import com.dalrivo.shuiyue.data.VersionResponse

/** The silent check at start: sets updateInfo when there is an update; no toast, and a failure changes nothing. */
internal suspend fun checkVersion(
    container: AppContainer,
    updateInfo: MutableState<VersionResponse?>,
) {
    runCatching { container.repo.version("android", BuildConfig.VERSION_CODE) }
        .onSuccess { if (it.hasUpdate) updateInfo.value = it }
}
