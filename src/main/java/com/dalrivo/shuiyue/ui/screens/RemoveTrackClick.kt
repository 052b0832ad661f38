/*
 * Packages the shared play-state holders and the context into a no-argument callback that forwards
 * them to musicPlayerTrackActions.onClick.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class RemoveTrackClick(private val index: MutableIntState, private val tracks: MutableState<List<String>>, private val player: MutableState<MediaPlayer?>, private val playing: MutableState<Boolean>, private val position: MutableIntState, private val duration: MutableIntState, private val context: Context) : Function0<Any?> {
    override fun invoke(): Any? {
        // Passes the MutableIntState itself, not its current value, and returns whatever onClick
        // yields unchanged.
        return musicPlayerTrackActions.onClick(
            index,
            tracks,
            player,
            playing,
            position,
            duration,
            context
        )
    }
}
