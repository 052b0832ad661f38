/*
 * Draws one tappable row of a track list for a given lazy-list index and sends taps to two shared
 * top-level handlers. The row holds handles to the current index, track list, player, playing
 * flag, position and duration states. Tapping the row passes those handles to onTrackClick. The
 * close button passes them to onSessionAction, along with the session store and whether the row is
 * active. The row reads indexDelegate while composing, so a change to the current index recomposes
 * the row and moves the highlight.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.AppText

// =============================================================================
// 音乐列表项
// =============================================================================
class MusicPlayerItemContent(
    private val items: List<String>,
    private val context: Context,
    private val indexDelegate: MutableIntState,
    private val tracksDelegate: MutableState<List<String>>,
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val playingDelegate: MutableState<Boolean>,
    private val positionDelegate: MutableIntState,
    private val durationDelegate: MutableIntState,
    private val session: SessionStore
) {
    /**
     * The row index i must be valid for items, because the lookup below throws when i is out of
     * range.
     */
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // The label comes from items, while both handlers receive tracksDelegate and the same i.
        val src = items[i]
        // A row is active only when i equals the shared current index. For example, with intValue
        // at 2, only the third row gets the primary tint and the tinted background.
        val isActive = i == indexDelegate.intValue
        // clip comes first, so the click ripple and the background are both cut to the 12dp
        // rounded corners. padding comes after clickable, so the padded area is still part of the
        // tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // Passes the tapped index and every shared handle, so the chosen playback
                    // change is decided entirely inside onTrackClick.
                    onTrackClick(
                        i,
                        tracksDelegate, playerDelegate, playingDelegate,
                        positionDelegate, durationDelegate, indexDelegate, context
                    )
                }
                .background(
                    if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                    else MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val activePlaying = isActive && playingDelegate.value
            // The null content description marks the note icon as decorative. Only its tint shows
            // whether the row is active.
            Icon(
                Icons.Outlined.MusicNote, null,
                Modifier.size(18.dp),
                tint = if (isActive) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title the leftover width. A long title is therefore cut to one
            // line with an ellipsis instead of pushing the close button out of the row.
            AppText(
                titleOf(context, src),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = if (isActive) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            // isActive is captured at composition together with the session store. This lets
            // onSessionAction treat the row that holds the current index differently from the
            // other rows.
            IconButton(
                onClick = {
                    onSessionAction(
                        session, isActive,
                        tracksDelegate, i,
                        playerDelegate, playingDelegate, positionDelegate, durationDelegate,
                        indexDelegate,
                        context
                    )
                },
                modifier = Modifier.size(28.dp),
                content = {
                    Icon(
                        Icons.Outlined.Close,
                        null, Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            )
        }
    }
}
