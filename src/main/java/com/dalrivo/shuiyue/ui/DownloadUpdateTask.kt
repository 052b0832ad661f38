/*
 * Downloads an app update and starts its install, reporting status through Compose state. run
 * resets the status fields, downloads the parts listed in the version response, and stores the
 * file. It then installs the file or, without install permission, sets a flag and opens the
 * install settings.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.components.ToastCenter
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

internal class DownloadUpdateTask(
    private val container: AppContainer,
    private val raw: String,
    private val info: VersionResponse,
    private val updateDownloading: MutableState<Boolean>,
    private val updateError: MutableState<String>,
    private val updateProgress: MutableIntState,
    private val updateSpeed: MutableState<Long>,
    private val updateFile: MutableState<File?>,
    private val updatePermissionNeeded: MutableState<Boolean>,
) {
    suspend fun run() {
        updateDownloading.value = true
        updateError.value = ""
        updateProgress.intValue = 0
        updateSpeed.value = 0L
        try {
            // A missing latest entry downloads with an empty part list.
            val parts = info.latest?.parts ?: emptyList()
            // The callback writes each progress and speed value as it arrives.
            val file = container.updates.download(raw, parts) { progress, speed ->
                updateProgress.intValue = progress
                updateSpeed.value = speed
            }
            updateFile.value = file
            if (container.updates.canInstall()) {
                container.updates.install(file)
            } else {
                updatePermissionNeeded.value = true
                container.updates.openInstallSettings()
            }
        } catch (e: CancellationException) {
            // Rethrows cancellation so it still reaches the coroutine instead of showing as a
            // download error.
            throw e
        } catch (e: Exception) {
            // A failure without a message falls back to a fixed text, which is also shown as an
            // error toast.
            updateError.value = e.message ?: "下载失败"
            ToastCenter.show(updateError.value, true)
        } finally {
            // Runs after success, failure and cancellation, so the downloading flag is always
            // cleared.
            updateDownloading.value = false
        }
    }
}
