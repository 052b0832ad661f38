/*
 * Serves as the cleanup result of a disposable effect, so when the effect leaves composition or
 * restarts, the recorder kept in shared state is stopped, released and cleared.
 */
package com.dalrivo.shuiyue.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class RecorderDisposable(
    private val scope: DisposableEffectScope,
    private val recorderDelegate: MutableState<MediaRecorder?>
) : DisposableEffectResult {
    override fun dispose() {
        // Stop and release the recorder, ignoring any failure, then clear it
        try {
            recorderDelegate.value?.stop()
        } catch (e: Throwable) {}
        // A separate try lets release still run when stop throws.
        try {
            recorderDelegate.value?.release()
        } catch (e: Throwable) {}
        recorderDelegate.value = null
    }
}
