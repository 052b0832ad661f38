/*
 * Drives hold-to-record voice input. A press checks microphone permission, starts a MediaRecorder
 * into a cache M4A file, waits for release, then sends or deletes the clip. The recording flag,
 * recorder, file and start time are caller-owned MutableState values shared by the start and stop
 * steps, and each step checks the flag first.
 */
package com.dalrivo.shuiyue.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import java.io.File

internal suspend fun PressGestureScope.pressToRecord(
    offset: Offset,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    recordStart: MutableState<Long>,
    onRecorded: (File, Int) -> Unit,
) {
    // Without permission the system prompt is launched, and this press records nothing.
    if (!chatInputBarEnsurePermission(context, permissionLauncher)) return
    chatInputBarStartRecord(recording, context, recorder, recordFile, recordStart)
    // This is true when the finger lifts and false when the gesture is cancelled; that value
    // decides below whether the clip is kept.
    val released = tryAwaitRelease()
    chatInputBarStopRecord(onRecorded, recording, recorder, recordFile, recordStart, released)
}

internal fun chatInputBarEnsurePermission(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
): Boolean {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Reports the permission state from before the request, so a grant given in the dialog applies
    // from the next press.
    return granted
}

internal fun chatInputBarStartRecord(
    recording: MutableState<Boolean>,
    context: Context,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    recordStart: MutableState<Long>,
) {
    // Ignores a second start so the active recorder is not replaced.
    if (recording.value) return
    var created: MediaRecorder? = null
    runCatching {
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        created = r
        val file = File(context.cacheDir, "rec-${System.currentTimeMillis()}.m4a")
        r.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // State is set only after start() succeeds, so on failure recording stays false and
        // the stop step ignores the release.
        recorder.value = r
        recordFile.value = file
        recordStart.value = System.currentTimeMillis()
        recording.value = true
    }.onFailure {
        // Frees a recorder that was built but failed during setup; created stays null if
        // construction itself threw.
        runCatching { created?.release() }
        ToastCenter.show("无法开始录音，请检查麦克风权限", true)
    }
}

internal fun chatInputBarStopRecord(
    onRecorded: (File, Int) -> Unit,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    recordStart: MutableState<Long>,
    send: Boolean,
) {
    if (!recording.value) return
    val r = recorder.value
    // State is cleared before stop() so a throwing stop or release still leaves the bar ready for
    // another take.
    recorder.value = null
    recording.value = false
    runCatching { r?.stop() }
    runCatching { r?.release() }
    val file = recordFile.value
    recordFile.value = null
    // 录音时长限定在 1..600 秒
    val cost = ((System.currentTimeMillis() - recordStart.value) / 1000).toInt().coerceIn(1, 600)
    // Cancelled takes and files of 500 bytes or less are deleted; only a released press shows the
    // too-short toast.
    if (send && file != null && file.exists() && file.length() > 500) {
        onRecorded(file, cost)
    } else {
        runCatching { file?.delete() }
        if (send) ToastCenter.show("录音时长过短")
    }
}
