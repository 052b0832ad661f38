/*
 * Packages one list row's track position with the shared player, playback and track-list state
 * into a no-argument callback that starts that track.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MusicPlayTrackAction(private val trackIndex: Int, private val tracks: MutableState<List<String>>, private val player: MutableState<MediaPlayer?>, private val playing: MutableState<Boolean>, private val position: MutableIntState, private val duration: MutableIntState, private val index: MutableIntState, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        // The captured trackIndex goes last, after the shared state, into the same playAt that
        // track removal uses.
        MusicPlayerScreenKt.playAt(tracks, player, playing, position, duration, index, context, trackIndex)
    }
}
