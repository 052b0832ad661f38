/*
 * Shows the user's direct message threads, with a total unread count in the header. One effect,
 * keyed on the tick counter, fetches the threads and the unread total. The retry button and
 * DmListActions both receive tick, and each new tick value reruns the fetch. The loading, error,
 * empty and list states are checked in that order to pick what is shown.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.DmThread
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatTime

/** 私信列表：每个会话的对方、最后一条消息和未读数；点开进入会话，右上角刷新。 */
@Composable
fun DmListScreen(viewModel: SocialRepository, onBack: () -> Unit, onOpenChat: (Long, String) -> Unit) {
    val tick = remember { mutableIntStateOf(0) }
    val threads = remember { mutableStateOf<List<DmThread>>(emptyList()) }
    val unread = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }

    // loading is set false in finally and never set back to true, so only the first fetch shows
    // the spinner. Later fetches keep the old threads on screen until they are replaced.
    LaunchedEffect(tick.intValue) {
        try {
            val res = viewModel.threads()
            threads.value = res.threads
            unread.value = res.unread
            error.value = ""
        } catch (e: Exception) {
            // The old threads stay in state on failure, but the error branch is checked before the
            // list. A failed refresh therefore hides them until a later fetch succeeds and clears
            // the error.
            error.value = e.message ?: "加载失败"
        } finally {
            loading.value = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            DmListBackButton(onBack)
            // The unread total appears only when it is positive, e.g. 私信（3 未读）.
            Text(if (unread.value > 0) "私信（${unread.value} 未读）" else "私信", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            DmListActions(tick)
        }
        when {
            loading.value -> LoadingBox()
            error.value.isNotBlank() -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("加载失败", error.value)
                TextButton(onClick = { incrementDmTick(tick) }) { Text("重试") }
            }
            threads.value.isEmpty() -> EmptyState("还没有私信", "在别人的主页点私信，就能开始聊天", Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by the peer's id, so each user may appear in at most one thread; a
                // repeated id would make LazyColumn throw.
                items(threads.value, key = { it.user.id }) { t -> DmThreadRow(t, dmOpenChatAction(t, onOpenChat)) }
            }
        }
    }
}

@Composable
private fun DmThreadRow(t: DmThread, onClick: () -> Unit) {
    // A blank nickname falls back to the username, which is also the avatar's name, and a blank
    // avatar URL is passed as null.
    val name = t.user.nickname.ifBlank { t.user.username }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarCircle(name, t.user.avatarColor, imageUrl = t.user.avatarUrl.ifBlank { null })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            // My own last message is prefixed with 我：, and a long preview is cut to one line with
            // an ellipsis.
            Text((if (t.lastFromMe) "我：" else "") + t.lastMessage, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(formatTime(t.lastAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // The badge shows only for a positive count.
            if (t.unread > 0) {
                Box(Modifier.padding(top = 4.dp).background(MaterialTheme.colorScheme.error, CircleShape).padding(horizontal = 6.dp, vertical = 1.dp)) {
                    Text(t.unread.toString(), color = MaterialTheme.colorScheme.onError, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
