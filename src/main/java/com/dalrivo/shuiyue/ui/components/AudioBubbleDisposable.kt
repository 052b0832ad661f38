/*
 * Releases the MediaPlayer shared through playerState when a Compose disposable effect ends, then
 * clears the state.
 */
package com.dalrivo.shuiyue.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// 气泡离开组合时回收播放器
internal class AudioBubbleDisposable(
    private val scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a throwing release from skipping the state reset below.
        runCatching { playerState.value?.release() }
        playerState.value = null
    }
}
