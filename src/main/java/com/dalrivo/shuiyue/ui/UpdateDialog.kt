package com.dalrivo.shuiyue.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatChangelog
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The update dialog of the root, beside the NavHost: shown while updateInfo has an update and it was not dismissed.
 * A forced one (the release or the server says so, or this version is below the minimum) can't be dismissed.
 * The download state lives here, so it survives the dialog closing; the download runs in the root's scope.
 */
@Composable
internal fun UpdateDialog(
    container: AppContainer,
    updateInfo: MutableState<VersionResponse?>,
    updateDismissed: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    val updateDownloading = remember { mutableStateOf(false) }
    val updateError = remember { mutableStateOf("") }
    val updateProgress = remember { mutableIntStateOf(0) }
    val updateSpeed = remember { mutableStateOf(0L) }
    val updateFile = remember { mutableStateOf<File?>(null) }
    val updatePermissionNeeded = remember { mutableStateOf(false) }
    // Back from the install permission's settings page: install once it was granted.
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            val file = updateFile.value
            if (event == Lifecycle.Event.ON_RESUME && updatePermissionNeeded.value && file != null && container.updates.canInstall()) {
                updatePermissionNeeded.value = false
                container.updates.install(file)
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    val info = updateInfo.value ?: return
    val latest = info.latest ?: return
    if (!info.hasUpdate || updateDismissed.value) return
    val force = info.forceUpdate || latest.forceUpdate || info.currentCode < info.minSupported
    val dismiss = { if (!force) updateDismissed.value = true }
    AlertDialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force),
        title = { Text("发现新版本 ${latest.versionName}") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(formatChangelog(latest.changelog))
                if (latest.fileSizeText.isNotBlank()) {
                    Text("安装包 ${latest.fileSizeText}", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (force) Text("此版本为必要更新，更新后才能继续使用", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (updateDownloading.value) {
                    LinearProgressIndicator(progress = { updateProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                    Text("已下载 ${updateProgress.intValue}% · ${formatSpeed(updateSpeed.value)}", Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
                }
                if (updatePermissionNeeded.value) Text("请允许安装未知来源应用，返回后将自动安装", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                if (updateError.value.isNotBlank()) Text(updateError.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(enabled = !updateDownloading.value, onClick = {
                scope.launch {
                    DownloadUpdateTask(container, latest.downloadUrl, info, updateDownloading, updateError, updateProgress,
                        updateSpeed, updateFile, updatePermissionNeeded).run()
                }
            }) { with(UpdateDialogButtonLabel(updateDownloading.value, force)) { Label() } }
        },
        dismissButton = { if (!force) TextButton(onClick = dismiss) { Text("稍后") } },
    )
}

private fun formatSpeed(bps: Long): String = when {
    bps >= 1048576 -> String.format(Locale.US, "%.1f MB/s", bps / 1048576.0)
    else -> String.format(Locale.US, "%.0f KB/s", bps / 1024.0)
}
