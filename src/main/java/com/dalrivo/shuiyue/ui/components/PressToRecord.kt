package com.dalrivo.shuiyue.ui.components

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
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
    // Without the permission the press is ignored and nothing is recorded.
    if (!chatInputBarEnsurePermission(context, permissionLauncher)) return
    chatInputBarStartRecord(recording, context, recorder, recordFile, recordStart)
    // Suspends until the finger lifts; false means the press was cancelled, and the stop step
    // receives that.
    val released = tryAwaitRelease()
    chatInputBarStopRecord(onRecorded, recording, recorder, recordFile, recordStart, released)
}
