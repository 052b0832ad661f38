/*
 * Lists one user's followers or followings page by page. kind picks which repository call to make,
 * and each loaded page is appended to the shown users. page and pages hold the last page the
 * server returned and the total page count, and together they decide whether a load-more button
 * appears. The first page loads when the screen enters, and later pages load only when that button
 * is tapped.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.UserListItem
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.coroutines.launch

/** 粉丝 / 关注列表（kind = followers | following），分页加载，点一行打开其主页。 */
@Composable
fun FollowListScreen(
    viewModel: SocialRepository,
    userId: Long,
    kind: String,
    onBack: () -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // page starts at 0, so the first loadNext asks for page 1.
    val users = remember { mutableStateOf<List<UserListItem>>(emptyList()) }
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(0) }
    val total = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Any kind other than "following" is treated as followers.
    val following = kind == "following"

    // Requests the page after the stored one and appends its users; the server's page, pages and
    // total then replace the stored values. On failure the list and page are kept, so the next
    // call asks for the same page again. An error is cleared only by a later success.
    suspend fun loadNext() {
        loading.value = true
        try {
            val next = page.intValue + 1
            val res = if (following) viewModel.following(userId, next) else viewModel.followers(userId, next)
            users.value = users.value + res.users
            page.intValue = res.page.toInt()
            pages.intValue = res.pages.toInt()
            total.value = res.total
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message ?: "加载失败"
        }
        loading.value = false
    }
    LaunchedEffect(userId, kind) { loadNext() }

    Column(Modifier.fillMaxSize()) {
        ProfileTopBar(if (following) "关注" else "粉丝", onBack) {
            Text("${total.value} 人", Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        if (error.value.isNotBlank()) ErrorBanner(error.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        when {
            // The loader shows only while nothing has arrived; later pages show the disabled
            // button instead.
            users.value.isEmpty() && loading.value -> LoadingBox()
            users.value.isEmpty() -> EmptyState(if (following) "还没有关注任何人" else "还没有粉丝", modifier = Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                items(users.value.size) { i ->
                    val u = users.value[i]
                    val name = u.nickname.ifBlank { u.username }
                    Row(Modifier.fillMaxWidth().clickable { onOpenUser(u.id) }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The avatar URL is resolved through imageUrl only when the stored path is
                        // not blank; otherwise null is passed.
                        AvatarCircle(name, u.avatarColor, imageUrl = u.avatarUrl.takeIf { it.isNotBlank() }?.let { viewModel.imageUrl(it) })
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("UID ${u.uid}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                        // Marks users the current user already follows.
                        if (u.following) Text("已关注", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Shown only while pages remain: on page 2 of 5 it shows, and after page 5 it
                // hides. It stays hidden while pages is still 0.
                if (page.intValue < pages.intValue) item {
                    // Disabled during a load, so repeated taps can't start overlapping requests.
                    TextButton(onClick = { scope.launch { loadNext() } }, Modifier.fillMaxWidth(), enabled = !loading.value) { Text("加载更多") }
                }
            }
        }
    }
}
