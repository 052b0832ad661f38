/*
 * Runs a one-to-one direct message chat with a given user. The first page and the peer profile
 * load when userId is set. A reconnecting event stream merges the peer's new messages, typing,
 * read and recall events into the same messages state, and sends of text, images and voice append
 * the message the server returns. Every path that appends a message goes through add, which skips
 * duplicates by id, and older pages are prepended from the load-more header at index 0 of the
 * list.
 */
package com.dalrivo.shuiyue.ui.screens

import android.util.Base64
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.data.AppVisibility
import com.dalrivo.shuiyue.data.DmMessage
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.SocialUser
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.ChatInputBar
import com.dalrivo.shuiyue.ui.components.ChatMessageBody
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.components.chatTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Uploads [bytes] as [filename] and sends it to [userId] as an image or a voice message of [seconds]. */
internal suspend fun sendDmMedia(repo: SocialRepository, userId: Long, type: String, filename: String, bytes: ByteArray, seconds: Int = 0): DmMessage? {
    // The bytes go up as one Base64 string with no line breaks, and the returned URL is then sent
    // as the message body. The result's message may be null, which add ignores.
    val url = repo.upload(filename, Base64.encodeToString(bytes, Base64.NO_WRAP))
    return repo.sendMedia(userId, type, url, seconds).message
}

/** 私信会话：分页历史、文字/图片/语音、撤回、对方正在输入与已读，对方的新消息实时到达。 */
@Composable
fun DmChatScreen(viewModel: SocialRepository, userId: Long, username: String, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = remember { mutableStateOf<List<DmMessage>>(emptyList()) }
    val peer = remember { mutableStateOf<SocialUser?>(null) }
    val previewUrl = remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    var typing by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var typingJob by remember { mutableStateOf<Job?>(null) }
    var lastTypingSent by remember { mutableStateOf(0L) }

    // Appends at the end only when the message is non-null and its id is not already in the list.
    // This keeps ids unique for the list keys, since duplicate keys make LazyColumn throw.
    fun add(m: DmMessage?) { if (m != null && messages.value.none { it.id == m.id }) messages.value = messages.value + m }

    // hasMore starts true whenever the first page is non-empty, so the header offers earlier
    // messages until a page comes back empty. On failure the list stays empty and only a toast is
    // shown.
    LaunchedEffect(userId) {
        try {
            val res = viewModel.messages(userId)
            peer.value = res.user
            messages.value = res.messages
            hasMore = res.messages.isNotEmpty()
            viewModel.markRead(userId)
        } catch (e: Exception) {
            ToastCenter.show(e.message ?: "加载会话失败", true)
        }
    }
    // Keyed on the last id, so it runs when a message is appended but not when an older page is
    // prepended. The target index counts the header: with 3 messages they sit at 1 to 3, and
    // scrolling to size 3 reaches the newest.
    LaunchedEffect(messages.value.lastOrNull()?.id) { if (messages.value.isNotEmpty()) runCatching { listState.animateScrollToItem(messages.value.size) } }

    // While this chat is open, its peer's messages are not notified.
    DisposableEffect(userId) {
        AppVisibility.activeDmPeer = userId
        DmChatPeerDisposable(userId)
    }
    // The live stream: reconnects 3 s after it ends; leaving the chat stops it.
    DisposableEffect(userId) {
        // Errors thrown by streamDm are swallowed by runCatching, so the loop keeps going until
        // the scope is cancelled.
        scope.launch {
            while (isActive) {
                runCatching {
                    viewModel.streamDm("dm") { ev ->
                        scope.launch {
                            // dm, typing and read events count only when sent by this peer, while
                            // a recall event blanks the content of whichever message matches its
                            // id. A dm event also clears the typing flag and marks the chat read.
                            when (ev.type) {
                                "dm" -> if (ev.fromId == userId) { add(ev.message); typing = false; viewModel.markRead(userId) }
                                "typing" -> if (ev.fromId == userId) {
                                    typing = true
                                    // Each typing event cancels the earlier timer. The indicator
                                    // therefore stays on while events keep arriving less than 3 s
                                    // apart, and goes off 3 s after the last one.
                                    typingJob?.cancel()
                                    typingJob = scope.launch { delay(3000); typing = false }
                                }
                                "read" -> if (ev.fromId == userId) {
                                    // All of my still-unread messages are stamped with this
                                    // device's current time, not with a time taken from the event.
                                    val now = System.currentTimeMillis()
                                    messages.value = messages.value.map { if (it.fromMe && it.readAt == 0L) it.copy(readAt = now) else it }
                                }
                                "recall" -> messages.value = messages.value.map { if (it.id == ev.messageId) it.copy(recalled = true, content = "") else it }
                            }
                        }
                    }
                }
                delay(3000)
            }
        }
        DmChatStreamDisposable(viewModel)
    }

    // Trims first, so "  hi " goes out as "hi" and whitespace-only input sends nothing. The field
    // is cleared before the request, and if the request fails the text is put back, replacing
    // anything typed meanwhile.
    fun send() {
        val text = input.trim()
        if (text.isEmpty()) return
        input = ""
        scope.launch {
            try {
                add(viewModel.send(userId, text).message)
            } catch (e: Exception) {
                input = text
                ToastCenter.show(e.message ?: "发送失败", true)
            }
        }
    }

    fun sendMedia(type: String, filename: String, read: () -> ByteArray?, seconds: Int = 0) {
        scope.launch {
            try {
                // The reader runs on the IO dispatcher. A null result becomes an exception, so it
                // ends in the same toast as a failed upload.
                val bytes = withContext(Dispatchers.IO) { read() } ?: throw IllegalStateException("读取文件失败")
                add(sendDmMedia(viewModel, userId, type, filename, bytes, seconds))
            } catch (e: Exception) {
                ToastCenter.show(e.message ?: "发送失败", true)
            }
        }
    }

    // Falls back from nickname to username, and to the passed username until the peer has loaded.
    val title = peer.value?.let { it.nickname.ifBlank { it.username } } ?: username
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            DmChatBackIconContent(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                if (typing) Text("对方正在输入…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            DmChatPeerAvatarContent(onOpenUser, userId) { Icon(Icons.Outlined.Person, contentDescription = "主页") }
        }
        val items: List<Any?> = messages.value
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                if (hasMore) TextButton(onClick = {
                    scope.launch {
                        // The oldest loaded id is the cursor, or 0 when there are no messages. A
                        // message present on both the new page and the old list keeps the new
                        // page's copy. The last id does not change, so the list does not jump to
                        // the bottom.
                        runCatching { viewModel.messages(userId, messages.value.firstOrNull()?.id ?: 0) }
                            .onSuccess { res ->
                                hasMore = res.messages.isNotEmpty()
                                messages.value = res.messages + messages.value.filter { m -> res.messages.none { it.id == m.id } }
                            }
                            .onFailure { ToastCenter.show(it.message ?: "加载失败", true) }
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("查看更早的消息") }
            }
            val keyAt = DmChatItemKeyAt({ (it as DmMessage).id }, items)
            items(items.size, key = { keyAt(it)!! }, contentType = DmChatItemContentTypeAt(DmChatNoContentType, items)) { index ->
                DmChatMessageItem(items, index, scope, viewModel, onOpenUser, userId, peer, previewUrl)
            }
        }
        // For images, the MIME type picks the name: a type containing png uploads as dm.png, and
        // anything else as dm.jpg. A voice file is deleted once its bytes are read.
        ChatInputBar(
            value = input,
            onValueChange = {
                input = it
                val now = System.currentTimeMillis()
                // At most one typing signal every 3 s.
                if (it.isNotBlank() && now - lastTypingSent > 3000) {
                    // A signal sent at time t blocks further signals until t + 3000 ms. A
                    // keystroke at t + 1000 is skipped and one at t + 3500 sends again, and since
                    // lastTypingSent starts at 0, the first non-blank keystroke always sends.
                    lastTypingSent = now
                    scope.launch { sendTypingStatus(viewModel, userId) }
                }
            },
            onSend = ::send,
            onPickImage = { uri ->
                val png = ctx.contentResolver.getType(uri)?.contains("png") == true
                sendMedia("image", if (png) "dm.png" else "dm.jpg", { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } })
            },
            onRecorded = { file, seconds -> sendMedia("audio", "voice.m4a", { file.readBytes().also { file.delete() } }, seconds) },
        )
    }
    // Any non-empty previewUrl opens the enlarged image. Dismissing the dialog or tapping the
    // image resets it to empty.
    if (previewUrl.value.isNotEmpty()) {
        Dialog(onDismissRequest = { previewUrl.value = "" }) {
            BlurImage(model = previewUrl.value, contentDescription = "大图", modifier = Modifier.fillMaxWidth().clickable { previewUrl.value = "" })
        }
    }
}

/** One message: the peer's on the left with their avatar, mine on the right with its read state; long-press recalls mine. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DmBubbleRow(msg: DmMessage, peer: SocialUser?, onPreview: (String) -> Unit, onRecall: () -> Unit, onOpenPeer: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val mine = msg.fromMe
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        if (!mine) {
            val name = peer?.let { it.nickname.ifBlank { it.username } }.orEmpty()
            // Without a loaded peer, the avatar uses a fixed fallback color and an empty name. A
            // blank avatar URL is passed as null.
            AvatarCircle(name, peer?.avatarColor ?: "#6d8cff", size = 36.dp, imageUrl = peer?.avatarUrl?.ifBlank { null },
                modifier = Modifier.clickable(onClick = onOpenPeer))
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // onClick is empty, so taps do nothing. The menu opens only on a long press of my own
            // message that has not been recalled.
            Box(Modifier.combinedClickable(onClick = {}, onLongClick = { if (mine && !msg.recalled) menu = true })) {
                ChatMessageBody(msg.content, msg.recalled, mine, onPreview)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("撤回") }, onClick = { menu = false; onRecall() })
                }
            }
            // Only my unrecalled messages carry a read mark: readAt above 0 shows 已读, and 0 shows
            // 未读.
            val state = if (mine && !msg.recalled) (if (msg.readAt > 0) " · 已读" else " · 未读") else ""
            Text(chatTime(msg.createdAt) + state, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
