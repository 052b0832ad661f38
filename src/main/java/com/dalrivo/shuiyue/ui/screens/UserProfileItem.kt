/*
 * Draws the top block of a user's profile inside a lazy list: avatar and names, region line, three
 * counters and a row of action buttons. The caller owns every MutableState handed to the
 * constructor, and Content reads those states, so changes to them redraw the header. Taps either
 * call the navigation callbacks with userId, set showReport, or go through launchFollow.
 * launchFollow sets busy and then runs toggleFollow on the supplied scope, passing it the same
 * shared states.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.SocialStats
import com.dalrivo.shuiyue.data.SocialUser
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Header item of the user profile list: avatar, name, stats and action buttons. */
internal class UserProfileItem(
    private val user: SocialUser,
    private val repository: SocialRepository,
    private val stats: SocialStats,
    private val onOpenFollowers: (Long) -> Unit,
    private val userId: Long,
    private val onOpenFollowing: (Long) -> Unit,
    private val followers: MutableState<Long>,
    private val scope: CoroutineScope,
    private val onOpenDm: (Long, String) -> Unit,
    private val following: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val showReport: MutableState<Boolean>,
) {

    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item. It reads followers, following and busy during composition, so a change to any of them
     * triggers recomposition.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ifBlank also treats whitespace as blank, so a nickname of "  " falls back to the
                // username.
                val displayName = user.nickname.ifBlank { user.username }
                // The URL goes through repository.imageUrl only when avatarUrl is non-blank;
                // otherwise null is passed and the final flag is true, so the two arguments always
                // agree.
                AvatarCircle(
                    displayName,
                    user.avatarColor,
                    76.dp,
                    user.avatarUrl.takeIf { it.isNotBlank() }?.let { repository.imageUrl(it) },
                    user.avatarUrl.isBlank(),
                )
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives the text column whatever width is left after the 76dp avatar
                // and 16dp spacer, and the name is cut to two lines with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        user.nickname.ifBlank { user.username },
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "UID ${user.uid}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The region row is drawn only for a non-blank ipRegion, so the GPS badge
                    // below needs both a region and geoConfirmed.
                    if (!user.ipRegion.isBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "归属地：${user.ipRegion}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            if (user.geoConfirmed) {
                                Spacer(Modifier.width(6.dp))
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                                ) {
                                    Text(
                                        "GPS",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            // SpaceEvenly spreads the three counters over the full width, with equal gaps at the
            // edges and between them.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The works counter has an empty click handler, so tapping it does nothing.
                SocialStat("作品", stats.works) {}
                // The follower count comes from the shared followers state, which toggleFollow
                // also receives, rather than from stats. The following count stays at the value in
                // stats.
                SocialStat("粉丝", followers.value) { onOpenFollowers(userId) }
                SocialStat("关注", stats.following) { onOpenFollowing(userId) }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Other users get follow, message and report buttons; the user's own profile gets
                // only the edit button.
                if (!user.isSelf) {
                    // When not yet following, the pill is emphasized, which draws attention to the
                    // follow action.
                    val followLabel = if (following.value) "已关注" else "关注"
                    // Disabling the pill while busy means a second tap cannot launch another
                    // toggle. Within this class, only launchFollow sets busy.
                    val followEnabled = !busy.value
                    ActionPill(
                        label = followLabel,
                        emphasized = !following.value,
                        enabled = followEnabled,
                        onClick = { launchFollow() },
                    )
                    // Sends the same nickname-or-username fallback used for the header title.
                    ActionPill(
                        label = L10n.tr("私信"),
                        emphasized = false,
                        onClick = { onOpenDm(userId, user.nickname.ifBlank { user.username }) },
                    )
                    // A height of 38dp with a corner radius of 19dp (half the height) gives a full
                    // pill shape. clip comes before background so the tint is rounded. clickable
                    // comes before padding so the padded area also responds to taps.
                    Box(
                        modifier = Modifier
                            .height(38.dp)
                            .clip(RoundedCornerShape(19.dp))
                            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
                            .clickable { showReport.value = true }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.WarningAmber,
                                contentDescription = "举报",
                                modifier = Modifier.size(17.dp),
                                tint = MaterialTheme.colorScheme.error,
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                "举报",
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                } else {
                    // On the user's own profile the edit button is always emphasized.
                    ActionPill(
                        label = L10n.tr("编辑资料"),
                        emphasized = true,
                        onClick = {},
                    )
                }
            }
        }
    }

    // Marks the follow action as in progress and runs the follow toggle in the background.
    private fun launchFollow() {
        // busy is set synchronously, before the coroutine starts, so the follow pill is disabled
        // on the very next recomposition.
        busy.value = true
        // toggleFollow runs on the caller's scope and receives every shared state, so its changes
        // reach the header through the same MutableState objects.
        scope.launch { toggleFollow(repository, userId, following, busy, error, followers) }
    }
}
