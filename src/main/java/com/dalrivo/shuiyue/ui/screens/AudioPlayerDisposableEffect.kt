/*
 * Ties a shared MediaPlayer to the composition and releases it when the effect is disposed.
 */
package com.dalrivo.shuiyue.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun AudioPlayerDisposableEffect(playerState: MutableState<MediaPlayer?>) {
    // The Unit key means the effect is set up once and disposed only when it leaves composition,
    // not on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // Errors from release are ignored, so the state is still cleared to null.
            runCatching { playerState.value?.release() }
            playerState.value = null
        }
    }
}
