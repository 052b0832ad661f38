/*
 * Renders a voice-message bubble in the chat room and toggles its playback on tap. The composable
 * draws five fixed bars and a label chosen from the loading and playing flags, and each click runs
 * togglePlayback, which either pauses, resumes, ignores the tap while loading, or builds a new
 * MediaPlayer. The player, playing, loading and local-file values live in MutableState objects
 * passed in by the caller, so the UI recomposes as the MediaPlayer callbacks update them. A player
 * is released and cleared from state on completion, on error, or when setup throws, so the next
 * tap starts fresh.
 */
package com.dalrivo.shuiyue.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text
import java.io.File

internal class ChatRoomScreenAudioBubbleContent(
    private val url: String,
    private val playerState: MutableState<MediaPlayer?>,
    private val playingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val localFileState: MutableState<File?>,
    private val seconds: Int,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered with url as its key, so a new lambda is built only when
        // the url changes.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClick = remember(url) {
                        { togglePlayback(playerState, playingState, loadingState, localFileState, url) }
                    },
                )
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.height(14.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed bar heights in dp form a static waveform icon; they do not follow the
                // audio.
                listOf(6, 11, 8, 14, 7).forEach { height ->
                    Box(
                        modifier = Modifier
                            .width(2.dp)
                            .height(height.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)),
                    )
                }
            }
            Spacer(Modifier.width(7.dp))
            Text(
                text = when {
                    audioBubbleLoading(loadingState) -> "加载中…"
                    // Durations under one second show as one, e.g. seconds = 0 gives 1″.
                    audioBubblePlaying(playingState) -> "播放中 ${seconds.coerceAtLeast(1)}″"
                    else -> "${seconds.coerceAtLeast(1)}″"
                },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    private fun togglePlayback(
        playerState: MutableState<MediaPlayer?>,
        playingState: MutableState<Boolean>,
        loadingState: MutableState<Boolean>,
        localFileState: MutableState<File?>,
        url: String,
    ) {
        val existing = audioBubblePlayer(playerState)
        // A playing player is paused, not released, so a later tap resumes from the same position.
        if (existing != null && audioBubblePlaying(playingState)) {
            runCatching { existing.pause() }
            setAudioBubblePlaying(playingState, false)
            return
        }
        // Resume only when a player exists and is no longer preparing.
        if (existing != null && !audioBubblePlaying(playingState) && !audioBubbleLoading(loadingState)) {
            runCatching { existing.start() }
            setAudioBubblePlaying(playingState, true)
            return
        }
        // Taps during preparation are dropped, so a second player is not created while one is
        // still loading.
        if (audioBubbleLoading(loadingState)) return
        setAudioBubbleLoading(loadingState, true)
        val media = android.media.MediaPlayer()
        runCatching {
            val file = audioBubbleLocalFile(localFileState)
            // A cached local copy that exists takes priority over streaming from url.
            if (file != null && file.exists()) {
                media.setDataSource(file.absolutePath)
            } else {
                media.setDataSource(url)
            }
            media.setOnPreparedListener { prepared ->
                setAudioBubbleLoading(loadingState, false)
                setAudioBubblePlaying(playingState, true)
                prepared.start()
            }
            // After playback ends the player is released and cleared, so the next tap prepares a
            // new one from the start.
            media.setOnCompletionListener { done ->
                setAudioBubblePlaying(playingState, false)
                done.release()
                setAudioBubblePlayer(playerState, null)
            }
            // Returning true marks the error as handled.
            media.setOnErrorListener { failed, _, _ ->
                setAudioBubbleLoading(loadingState, false)
                setAudioBubblePlaying(playingState, false)
                failed.release()
                setAudioBubblePlayer(playerState, null)
                true
            }
            // Stored before prepareAsync, so while preparing the existing player is non-null but
            // the loading flag still blocks further taps.
            setAudioBubblePlayer(playerState, media)
            media.prepareAsync()
        }.onFailure {
            // Reached if setDataSource or prepareAsync throws; loading is reset and the unused
            // player released.
            setAudioBubbleLoading(loadingState, false)
            runCatching { media.release() }
            setAudioBubblePlayer(playerState, null)
        }
    }
}
