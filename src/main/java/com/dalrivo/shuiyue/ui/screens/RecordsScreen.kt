/*
 * Shows the conversation records list with a live search box above it. Each keystroke sends the
 * text to the view model at once. A search runs after a 320 ms pause in typing, or right away when
 * the keyboard's search action is pressed. Below the box the screen shows an error banner when one
 * is set, then a loading box, an empty state or a lazy list of rows. Each row passes its
 * conversation id to onOpenChat.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Conversation
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatTime
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Maps stored mode keys to display labels. RecordRow shows any key missing from this map as its
 * raw string.
 */
private val recModeNames = mapOf("story" to "剧情推进", "roleplay" to "角色扮演", "group" to "群聊", "chat" to "日常对话")

/**
 * 记录页：
 * PageHeader + 搜索框，下方"共 N 段" + 记录列表（封面 + 标题 + 模式·模型·条数 + 置顶标）。
 */
@Composable
fun RecordsScreen(vm: ChatListViewModel, onOpenChat: (Long) -> Unit, onOpenDrawer: () -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes. It is also the key that
    // restarts the debounce effect below.
    var text by rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    // 输入停顿 320ms 后自动搜索
    LaunchedEffect(text) {
        try {
            // A blank query returns without searching. onValueChange has already passed the empty
            // text to updateQuery, so clearing the field only resets the query.
            if (text.isBlank()) return@LaunchedEffect
            // Every change to text cancels the running effect while it waits here. For example,
            // typing "a" then "ab" within 320 ms cancels the "a" run, so only "ab" is searched.
            delay(320)
            vm.updateQuery(text)
            vm.search()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded run really stops. Otherwise the generic
            // catch below would report it as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure from updateQuery or search goes to ErrorBus, with a fixed
            // network-error text when the exception has no message.
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }

    Column(Modifier.fillMaxSize()) {
        PageHeader("记录", onOpenDrawer)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The count is the size of the list now held, so after a search it counts only the
            // matches.
            Text("共 ${vm.conversations.size} 段", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; vm.updateQuery(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索记录") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus(); vm.search() }),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
        }
        if (vm.error.isNotBlank()) ErrorBanner(vm.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        when {
            // The loading box appears only while nothing is listed. A reload over existing rows
            // keeps the list on screen.
            vm.loading && vm.conversations.isEmpty() -> LoadingBox()
            vm.conversations.isEmpty() -> EmptyState("还没有记录", "去探索页挑一部作品，或新建一段剧情", Modifier.fillMaxSize())
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Keying items by conversation id keeps each row's state tied to its conversation
                // when the list reorders or is filtered.
                items(vm.conversations, key = { it.id }) { conv ->
                    RecordRow(conv) { onOpenChat(conv.id) }
                }
            }
        }
    }
}

@Composable
private fun RecordRow(conv: Conversation, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover seed is the id modulo 12, so id 27 gives seed 3. The same conversation always
        // gets the same cover.
        CoverArt(seed = (conv.id % 12).toInt(), name = conv.title, modifier = Modifier.size(46.dp), radiusDp = 8.dp)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(conv.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back to the raw mode key when the map has no label for it.
            val modeName = recModeNames[conv.mode] ?: conv.mode
            // Uses the last message time when it is positive and falls back to updatedAt
            // otherwise. A conversation with lastMessageAt of 0 shows its update time.
            val time = conv.lastMessageAt.takeIf { it > 0 } ?: conv.updatedAt
            Text(
                "$modeName  ${conv.modelName}  ${conv.messageCount} 条  ${formatTime(time)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The pin icon sits in a fixed 24 dp box and appears only for pinned conversations.
        if (conv.pinned) {
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.PushPin, contentDescription = "置顶", modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
