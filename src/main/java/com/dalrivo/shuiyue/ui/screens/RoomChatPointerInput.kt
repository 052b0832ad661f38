/*
 * Handles one press-and-release of the voice button. On touch down it starts recording or requests
 * the microphone permission. While the finger moves it keeps recMode in step with its position. On
 * release it either discards the recording or hands it to roomChatStopRecord. recMode and recSecs
 * are reset at both ends, so every gesture starts and finishes in the same state.
 */
package com.dalrivo.shuiyue.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Hold-to-record gesture: releasing over the cancel area discards the recording,
// releasing over the speech-to-text area transcribes it, anywhere else sends it.
internal suspend fun AwaitPointerEventScope.roomChatPointerInput(
    context: Context,
    startRecord: Ref.ObjectRef<() -> Unit>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recMode: MutableState<String>,
    recSecs: MutableState<Int>,
    recording: MutableState<Boolean>,
    holdPos: MutableState<Offset>,
    cancelRect: MutableState<Rect>,
    sttRect: MutableState<Rect>,
    recorder: MutableState<MediaRecorder?>,
    voiceFile: MutableState<File?>,
    recScope: CoroutineScope,
    vm: ChatRoomViewModel,
    recordStart: MutableState<Long>,
    sttBusy: MutableState<Boolean>,
    text: MutableState<String>,
    voiceMode: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    recMode.value = "send"; recSecs.value = 0
    // Without the permission only the request is made, so at release recording is normally still
    // false and nothing gets stopped.
    if (!recording.value) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecord.element()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    while (true) {
        val ev = awaitPointerEvent()
        val c = ev.changes.firstOrNull() ?: break
        // holdPos is added to turn the local pointer position into the coordinates of the two
        // areas, e.g. a touch at (10, 5) with holdPos (100, 800) is tested at (110, 805).
        val pos = c.position + holdPos.value
        recMode.value = when {
            // A Rect.Zero area is treated as unset and never matches, and cancel takes priority
            // when both areas contain the point.
            cancelRect.value != Rect.Zero && cancelRect.value.contains(pos) -> "cancel"
            sttRect.value  != Rect.Zero && sttRect.value.contains(pos)    -> "stt"
            else -> "send"
        }
        // The mode is computed from the release event before the loop ends, so the final finger
        // position decides the outcome.
        if (!c.pressed) break
    }
    val m = recMode.value
    if (recording.value) {
        if (m == "cancel") {
            // MediaRecorder.stop can throw, for example right after start, so it is guarded, and
            // the recorder is still released.
            runCatching { recorder.value?.stop() }
            recorder.value?.release(); recorder.value = null
            recording.value = false; voiceFile.value = null
        } else {
            roomChatStopRecord(recScope, vm, recorder, recording, recordStart, voiceFile, sttBusy, text, voiceMode, sttOnly = m == "stt")
        }
    }
    recMode.value = "send"; recSecs.value = 0
}
