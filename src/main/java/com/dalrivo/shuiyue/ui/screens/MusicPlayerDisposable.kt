/*
 * Bundles the player, playing flag, position and duration states so that, when Compose disposes
 * the effect, the shared release function gets all four at once.
 */
package com.dalrivo.shuiyue.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// =============================================================================
// 离开页面时释放 MediaPlayer
// =============================================================================
class MusicPlayerDisposable(
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val playingDelegate: MutableState<Boolean>,
    private val positionDelegate: MutableIntState,
    private val durationDelegate: MutableIntState
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change;
     * the class keeps no state beyond the four handles.
     */
    override fun dispose() {
        release(playerDelegate, playingDelegate, positionDelegate, durationDelegate)
    }
}
