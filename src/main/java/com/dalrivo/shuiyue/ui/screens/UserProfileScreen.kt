/*
 * Shows another user's profile. It loads the profile for the given userId, then shows a header, a
 * stats row and the user's works two to a row, with a button that loads further pages. Loaded data
 * lives in screen-local state that is handed to UserProfileItem and to the helpers below.
 * loadWorkPage fetches both the first page and every later one. toggleFollow passes the follow
 * action on to userProfileFollowCall, and ReportDialog sends a report for this profile.
 * ProfileTopBar, SocialStat and ActionPill are internal pieces shared with the other profile
 * pages.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.SocialStats
import com.dalrivo.shuiyue.data.SocialUser
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.components.formatCount
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 他人主页：资料头（关注 / 私信 / 举报）、发布的作品（分页），点作品打开详情。 */
@Composable
fun UserProfileScreen(
    viewModel: SocialRepository,
    userId: Long,
    onBack: () -> Unit,
    onOpenApp: (Long) -> Unit,
    onOpenDmChat: (Long, String) -> Unit,
    onOpenFollowers: (Long) -> Unit,
    onOpenFollowing: (Long) -> Unit,
) {
    val user = remember { mutableStateOf<SocialUser?>(null) }
    val stats = remember { mutableStateOf(SocialStats()) }
    // Kept apart from stats and handed both to the header and to toggleFollow, so the follow
    // action can change this count without changing stats.
    val followers = remember { mutableStateOf(0L) }
    val following = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val showReport = remember { mutableStateOf(false) }
    val works = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    // page counts the pages loaded so far and starts at 0, so the first loadWorkPage asks for page
    // 1. pages is the total from the last response.
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on userId, so the load runs again when the screen is shown for a different user.
    LaunchedEffect(userId) {
        try {
            val p = viewModel.profile(userId)
            stats.value = p.stats
            followers.value = p.stats.followers
            following.value = p.relation.following
            // user is set last because a non-null user is what replaces the loading box. Stats and
            // follow state are therefore already in place when the header first appears.
            user.value = p.user
            // Works load only after the profile succeeds. loadWorkPage reports its own failures as
            // a toast, so a failed works page leaves the error banner empty.
            loadWorkPage(viewModel, userId, works, page, pages)
        } catch (e: Exception) {
            error.value = e.message ?: "加载失败"
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The title uses the nickname, falls back to the username when the nickname is blank, and
        // uses a fixed label until the profile loads.
        ProfileTopBar(user.value?.let { it.nickname.ifBlank { it.username } } ?: "主页", onBack)
        if (error.value.isNotBlank()) ErrorBanner(error.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        val u = user.value
        // Until the user arrives the column shows a loading box, or only the banner once an error
        // is set. return@Column ends the column's content early so no list is built.
        if (u == null) {
            if (error.value.isBlank()) LoadingBox()
            return@Column
        }
        val header = UserProfileItem(u, viewModel, stats.value, onOpenFollowers, userId, onOpenFollowing, followers, scope,
            onOpenDmChat, following, busy, error, showReport)
        val statsHeader = UserProfileStatsHeader(stats.value)
        // Works are paired for the two-column grid: five works give rows of 2, 2 and 1.
        val rows = works.value.chunked(2)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { with(header) { Content() } }
            item { statsHeader(this) }
            if (rows.isEmpty()) item { EmptyState("还没有发布作品") }
            items(rows.size) { i ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // remember keyed on onOpenApp and app keeps the same click object across
                    // recompositions until either changes.
                    rows[i].forEach { app -> WorkCard(app, viewModel, Modifier.weight(1f), remember(onOpenApp, app) { UserProfileAppClick(onOpenApp, app) }) }
                    // A lone card in a row is followed by an equal-weight spacer, so it keeps half
                    // the width instead of stretching.
                    if (rows[i].size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // Shown only while fewer pages are loaded than the server reported, for example page 2
            // of 3. After the last page the button disappears.
            if (page.intValue < pages.intValue) item {
                TextButton(onClick = {
                    if (!loadingMore.value) {
                        loadingMore.value = true
                        scope.launch {
                            try { loadWorkPage(viewModel, userId, works, page, pages) } finally { loadingMore.value = false }
                        }
                    }
                }, Modifier.fillMaxWidth(), enabled = !loadingMore.value) { Text("加载更多") }
            }
        }
    }

    if (showReport.value) ReportDialog(viewModel, userId, showReport)
}

/** Appends the next page of [userId]'s works; a failure is shown as a toast and leaves the list as it was. */
internal suspend fun loadWorkPage(
    repo: SocialRepository,
    userId: Long,
    works: MutableState<List<AppItem>>,
    page: MutableState<Int>,
    pages: MutableState<Int>,
) {
    try {
        // Requests page.value + 1, which is page 1 when page is 0. Nothing is assigned on failure,
        // so the next load asks for the same page again.
        val res = repo.apps(userId, page.value + 1)
        works.value = works.value + res.apps
        page.value = res.page.toInt()
        pages.value = res.pages.toInt()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastCenter.show(e.message ?: "加载失败", true)
    }
}

/** Runs the follow toggle for [UserProfileItem] (busy is set by the caller and cleared here). */
internal suspend fun toggleFollow(
    repo: SocialRepository,
    userId: Long,
    following: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    followers: MutableState<Long>,
) = userProfileFollowCall(repo, userId, following, followers, error, busy)

/**
 * Sends a report of this user with the target kind "profile" and the trimmed reason, which may be
 * empty. sending disables submit while the request runs. On success a toast confirms and the
 * dialog closes. On failure the error is toasted and the dialog stays open with the reason kept.
 * In both cases sending is cleared afterwards.
 */
@Composable
private fun ReportDialog(repo: SocialRepository, userId: Long, show: MutableState<Boolean>) {
    val reason = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("举报用户") },
        text = {
            OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text("举报理由（可选）") }, minLines = 2)
        },
        confirmButton = {
            TextButton(enabled = !sending.value, onClick = {
                sending.value = true
                scope.launch {
                    try {
                        repo.report(userId, "profile", reason = reason.value.trim())
                        ToastCenter.show("举报已提交")
                        show.value = false
                    } catch (e: Exception) {
                        ToastCenter.show(e.message ?: "举报失败", true)
                    }
                    sending.value = false
                }
            }) { Text(if (sending.value) "提交中…" else "提交") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("取消") } },
    )
}

/** Back arrow and title, the top row of the profile pages. */
@Composable
internal fun ProfileTopBar(title: String, onBack: () -> Unit, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
        // weight(1f) with one line and an ellipsis lets a long title shrink instead of pushing the
        // trailing actions off the row.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing()
    }
}

/** A count over its label; tapping opens what it counts. */
@Composable
internal fun SocialStat(label: String, count: Long, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple follows the rounded shape.
    Column(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(formatCount(count), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** A round-ended button; [emphasized] fills it with the primary colour. */
@Composable
internal fun ActionPill(label: String, emphasized: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled pill draws its colour at half alpha and ignores taps. The 19 dp corner radius is
    // half the 38 dp height, so the ends are fully round.
    val bg = if (emphasized) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    Box(
        Modifier.height(38.dp).clip(RoundedCornerShape(19.dp)).background(if (enabled) bg else bg.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (emphasized) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}
