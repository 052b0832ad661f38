/*
 * Builds the user's own profile page as one lazy list. The list holds a header card, four
 * counters, a four-column shortcut grid, up to two rows of recent favorites and a logout button,
 * and a separate dialog lists banned users. Profile data comes from ProfileViewModel, and its
 * load() runs on every ON_RESUME of the hosting lifecycle. Taps go to caller-supplied callbacks,
 * except the banned-users shortcut, which opens the local dialog. Opening that dialog flips a
 * remembered flag, which starts loadPrisonUsers with the social repository and the dialog's state
 * holders.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrivo.shuiyue.data.BannedUser
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatDate
import com.dalrivo.shuiyue.ui.components.formatPoints
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel

/**
 * "我的"：头像资料、统计、功能宫格（尚未开放的进 soon 页）、铁牢房、最近收藏与退出登录。
 * 每次回到前台（ON_RESUME）刷新一次资料。
 */
@Composable
fun ProfileScreen(
    vm: ProfileViewModel,
    social: SocialRepository,
    onProfile: () -> Unit,
    onProfileInfo: () -> Unit,
    onOpenApp: (Long) -> Unit,
    onLevel: () -> Unit,
    onFavorites: () -> Unit,
    onWallet: () -> Unit,
    onInvite: () -> Unit,
    onCharacters: () -> Unit,
    onSettings: () -> Unit,
    onPreferences: () -> Unit,
    onChatRoom: () -> Unit,
    onDm: () -> Unit,
    onMatch: () -> Unit,
    onFollowing: () -> Unit,
    onFollowers: () -> Unit,
    onRandom: () -> Unit,
    onSoon: (String) -> Unit,
    onLogout: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    // The observer is registered on whichever lifecycle owner hosts this screen. Keying the effect
    // on both that owner and vm means a new owner or a new view model disposes the old
    // registration and adds a fresh observer.
    val profileLifecycle = LocalLifecycleOwner.current
    DisposableEffect(profileLifecycle, vm) {
        // Only ON_RESUME triggers a reload, so the data is refreshed on first display and on each
        // return to the foreground, not on other lifecycle events.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) vm.load() }
        profileLifecycle.lifecycle.addObserver(observer)
        // DisposableEffect must end with a disposal result. Whatever this object does runs when
        // the effect's keys change or the screen leaves composition.
        ProfileLifecycleDisposable(profileLifecycle, observer)
    }
    // These three holders survive recomposition but not leaving the screen. The flag drives both
    // the loading effect below and the dialog at the bottom.
    val prisonOpen = remember { mutableStateOf(false) }
    val prisonUsers = remember { mutableStateOf<List<BannedUser>>(emptyList()) }
    val prisonLoading = remember { mutableStateOf(false) }
    // Keyed on the flag, so each false-to-true change starts a new load. Closing the dialog
    // changes the key, which cancels a load still in flight.
    LaunchedEffect(prisonOpen.value) {
        if (prisonOpen.value) {
            // Loading is raised before the call so the dialog shows the spinner at once rather
            // than an empty state or the previous list.
            prisonLoading.value = true
            loadPrisonUsers(social, prisonUsers, prisonLoading)
        }
    }

    // Seventeen shortcuts, rebuilt on each recomposition. Their order is the on-screen order, read
    // left to right in rows of four.
    val grid = listOf(
        GridItem("我的主页", Icons.Outlined.AccountCircle, onProfile),
        GridItem("个人资料", Icons.Outlined.Badge, onProfileInfo),
        GridItem("钱包", Icons.Outlined.AccountBalanceWallet, onWallet),
        GridItem("等级", Icons.Outlined.MilitaryTech, onLevel),
        GridItem("收藏", Icons.Outlined.Star, onFavorites),
        GridItem("邀请好友", Icons.Outlined.GroupAdd, onInvite),
        GridItem("角色卡", Icons.Outlined.Face, onCharacters),
        GridItem("随机一部", Icons.Outlined.Casino, onRandom),
        GridItem("聊天室", Icons.Outlined.Forum, onChatRoom),
        GridItem("私信", Icons.Outlined.MailOutline, onDm),
        GridItem("心动匹配", Icons.Outlined.Favorite, onMatch),
        GridItem("关注", Icons.Outlined.PeopleOutline, onFollowing),
        GridItem("粉丝", Icons.Outlined.Group, onFollowers),
        GridItem("铁牢房", Icons.Outlined.Gavel) { prisonOpen.value = true },
        GridItem("图库", Icons.Outlined.PhotoLibrary) { onSoon("图库") },
        GridItem("偏好设置", Icons.Outlined.Tune, onPreferences),
        GridItem("设置", Icons.Outlined.Settings, onSettings),
    )
    // At most four favorites, grouped in pairs: three favorites give [[a, b], [c]], and none gives
    // an empty list, which hides the whole section.
    val favoriteRows = vm.favorites.take(4).chunked(2)
    // The lists are compared by equality, so a recomposition with the same favorites reuses the
    // same row renderer even though a new list object is built each time.
    val workRows = remember(favoriteRows, social, onOpenApp) { OwnProfileWorkRows(favoriteRows, social, onOpenApp) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { PageHeader("我的", onOpenDrawer) }
        item {
            // The user may be null, so each field below falls back separately: no name, a default
            // color and no image.
            val user = vm.user
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onProfile).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The display name is the nickname unless it is blank, then the username. The
                // image URL is only resolved through the view model when the stored value is
                // non-blank.
                AvatarCircle(
                    user?.nickname?.ifBlank { user.username } ?: "",
                    user?.avatarColor ?: "#6d8cff",
                    size = 64.dp,
                    imageUrl = user?.avatarUrl?.takeIf { it.isNotBlank() }?.let { vm.avatarUrl(it) },
                    generatingPortrait = user?.avatarPending ?: false,
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The title shows "未登录" only when there is no user object. A user with a blank
                    // nickname still shows the username.
                    Text(user?.nickname?.ifBlank { user.username } ?: "未登录", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (user != null) {
                        // A blank uid falls back to the numeric id, so a user with uid "" and id
                        // 42 shows "UID 42".
                        Text("UID ${user.uid.ifBlank { user.id.toString() }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        Text("灵汐 ${formatPoints(user.points)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
                Text("主页 ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Only the favorites and invited counters get a click handler. The other two
                // render as plain labels.
                ProfileStat("会话", vm.conversations.size.toString())
                ProfileStat("消息", vm.messageCount.toString())
                ProfileStat("收藏", vm.favorites.size.toString(), onFavorites)
                ProfileStat("已邀请", vm.invitedCount.toString(), onInvite)
            }
        }
        // The banner is a separate list item, so it appears only while the view model's error text
        // is non-blank.
        if (vm.error.isNotBlank()) item { ErrorBanner(vm.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
        // Seventeen items chunked by four give four full rows and a last row with one cell.
        grid.chunked(4).forEach { row ->
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    row.forEach { cell -> ProfileGridCell(cell, Modifier.weight(1f)) }
                    // Padding the short row with weighted spacers keeps every cell at a quarter of
                    // the width. The lone last cell gets three spacers instead of stretching
                    // across the row.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // The header and rows are added together, so the "全部" action only appears when at least
        // one favorite exists.
        if (favoriteRows.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    SectionHeader("最近收藏", action = { TextButton(onClick = onFavorites) { Text("全部") } })
                }
            }
            // One lazy item per pair of favorites. The renderer gets this item scope and the row
            // index, which stays within favoriteRows.
            items(favoriteRows.size) { i -> workRows(this, i) }
        }
        item {
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // The dialog sits outside the LazyColumn so it overlays the page. Dismissing it or pressing
    // the close button both just clear the flag.
    if (prisonOpen.value) {
        AlertDialog(
            onDismissRequest = { prisonOpen.value = false },
            confirmButton = { TextButton(onClick = { prisonOpen.value = false }) { Text("关闭") } },
            title = { Text("铁牢房") },
            text = {
                when {
                    // Loading is checked first, so while a reload runs the spinner replaces any
                    // list already held.
                    prisonLoading.value -> LoadingBox()
                    prisonUsers.value.isEmpty() -> EmptyState("牢房里空空如也")
                    else -> Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                        prisonUsers.value.forEach { u ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarCircle(u.nickname, u.avatarColor, size = 32.dp, imageUrl = u.avatarUrl.takeIf { it.isNotBlank() }?.let { vm.avatarUrl(it) })
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // Both the nickname and the avatar get a fallback. A blank
                                    // nickname renders as "用户", and the avatar image is only
                                    // requested for a non-blank URL.
                                    Text(u.nickname.ifBlank { "用户" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("UID ${u.uid}  ${formatDate(u.bannedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * One counter: the value sits above the label, centered in its column.
 */
@Composable
private fun ProfileStat(label: String, value: String, onClick: (() -> Unit)? = null) {
    Column(
        Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ProfileGridCell(cell: GridItem, modifier: Modifier) {
    // The outer padding leaves a 4dp gap between neighboring cells. The surface fill is a
    // translucent surfaceVariant, so cells read as soft tiles.
    Surface(modifier.padding(4.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(
            Modifier.clickable(onClick = cell.onClick).padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(cell.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            // Labels are limited to one line and centered across the full cell width, so the grid
            // rows keep an even height.
            Text(cell.label, Modifier.padding(top = 6.dp).fillMaxWidth(), style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}
