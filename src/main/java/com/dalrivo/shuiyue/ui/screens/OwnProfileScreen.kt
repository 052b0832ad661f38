package com.dalrivo.shuiyue.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.SocialStats
import com.dalrivo.shuiyue.data.SocialUser
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.coroutines.launch

/**
 * 我的主页：资料与计数（粉丝、关注可点开列表）、编辑资料、分享主页链接、我的作品（分页）与收藏。
 * 每次回到前台（ON_RESUME）重新加载，关注变化后计数随之更新。
 */
@Composable
fun OwnProfileScreen(
    viewModel: SocialRepository,
    userId: Long,
    shareLink: String,
    onBack: () -> Unit,
    onOpenApp: (Long) -> Unit,
    onOpenFollowers: () -> Unit,
    onOpenFollowing: () -> Unit,
    onEditProfile: () -> Unit,
    loadFavorites: suspend () -> List<AppItem>,
) {
    val user = remember { mutableStateOf<SocialUser?>(null) }
    val stats = remember { mutableStateOf(SocialStats()) }
    val works = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    val favorites = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val profileLifecycle = LocalLifecycleOwner.current
    DisposableEffect(profileLifecycle, userId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                try {
                    val p = viewModel.profile(userId)
                    user.value = p.user
                    stats.value = p.stats
                    favorites.value = loadFavorites()
                    error.value = ""
                } catch (e: Exception) {
                    error.value = e.message ?: "加载失败"
                }
                works.value = emptyList(); page.intValue = 0
                loadWorkPage(viewModel, userId, works, page, pages)
            }
        }
        profileLifecycle.lifecycle.addObserver(observer)
        ProfileLifecycleDisposable(profileLifecycle, observer)
    }

    val workRows = works.value.chunked(2)
    val favoriteRows = favorites.value.chunked(2)
    val worksContent = remember(workRows, viewModel, onOpenApp) { OwnProfileWorkRows(workRows, viewModel, onOpenApp) }
    val favoritesContent = remember(favoriteRows, viewModel, onOpenApp) { OwnProfileWorkRows(favoriteRows, viewModel, onOpenApp) }

    Column(Modifier.fillMaxSize()) {
        ProfileTopBar("我的主页", onBack)
        if (error.value.isNotBlank()) ErrorBanner(error.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                val u = user.value
                val name = u?.let { it.nickname.ifBlank { it.username } }.orEmpty()
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AvatarCircle(name, u?.avatarColor ?: "#6d8cff", 76.dp, u?.avatarUrl?.takeIf { it.isNotBlank() }?.let { viewModel.imageUrl(it) })
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) {
                            Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, maxLines = 2)
                            Text("UID ${u?.uid.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        SocialStat("作品", stats.value.works) {}
                        SocialStat("粉丝", stats.value.followers, onOpenFollowers)
                        SocialStat("关注", stats.value.following, onOpenFollowing)
                        SocialStat("获赞", stats.value.likes) {}
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        ActionPill("编辑资料", emphasized = true, onClick = onEditProfile)
                        ActionPill("分享主页", emphasized = false) {
                            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareLink) }
                            context.startActivity(Intent.createChooser(send, "分享主页"))
                        }
                    }
                    Text(shareLink, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            item { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SectionHeader("我的作品") } }
            if (workRows.isEmpty()) item { EmptyState("还没有发布作品") }
            items(workRows.size) { i -> worksContent(this, i) }
            if (page.intValue < pages.intValue) item {
                TextButton(onClick = { scope.launch { loadWorkPage(viewModel, userId, works, page, pages) } }, Modifier.fillMaxWidth()) { Text("加载更多") }
            }
            item { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SectionHeader("我的收藏") } }
            if (favoriteRows.isEmpty()) item { EmptyState("还没有收藏") }
            items(favoriteRows.size) { i -> favoritesContent(this, i) }
        }
    }
}
