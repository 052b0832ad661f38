/*
 * Removes the track at trackIndex from the shared list and saves the shorter list to the session
 * store. If the removed track was not the active one, playback continues; otherwise the player is
 * released and playback starts over.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SessionStore

internal class RemoveTrackAction(private val session: SessionStore, private val active: Boolean, private final val tracks: MutableState<List<String>>, private val trackIndex: Int, private final val player: MutableState<MediaPlayer?>, private val playing: MutableState<Boolean>, private val position: MutableIntState, private val duration: MutableIntState, private final val index: MutableIntState, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        // Filters by position, not value, so only the entry at trackIndex goes even if the same
        // URI appears twice. An out-of-range index removes nothing.
        val list = MusicPlayerScreenKt.tracksValue(tracks).filterIndexed { n, _ -> n != trackIndex }
        MusicPlayerScreenKt.setTracksValue(tracks, list)
        session.musicTracks = list
        // Removing an inactive track leaves the current player running; one before it moves the current track's index back.
        if (!active) { if (trackIndex < index.intValue) index.intValue -= 1; return }
        // Restart playback from the first remaining track
        MusicPlayerScreenKt.release(player, playing, position, duration)
        // If the removed active track was the only one, the player stays released and nothing
        // plays.
        if (list.isNotEmpty()) {
            MusicPlayerScreenKt.playAt(
                tracks,
                player,
                playing,
                position,
                duration,
                index,
                context,
                0
            )
        }
    }
}
