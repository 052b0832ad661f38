package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.data.ChatRedPacket
import com.dalrivo.shuiyue.data.ChatRoom
import com.dalrivo.shuiyue.data.ChatRoomMessage
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.ChatEmoji
import com.dalrivo.shuiyue.ui.components.ChatEmojiText
import com.dalrivo.shuiyue.ui.components.ChatImageBubble
import com.dalrivo.shuiyue.ui.components.ChatInputBar
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.PageHeader
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.chatMediaUrl
import com.dalrivo.shuiyue.ui.components.chatTime
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The room's view model for the bubbles, whose call (RoomChatItemContent) passes no model: red packets are
// claimed, voice transcribed and @-mentions marked through it.
internal val LocalChatRoomVm = staticCompositionLocalOf<ChatRoomViewModel?> { null }

/** 聊天室：房间列表（抽屉进入），进房后是消息流 + 输入条（文字/表情/图片/语音）+ 红包。 */
@Composable
fun ChatRoomScreen(vm: ChatRoomViewModel, openDrawer: () -> Unit, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    val context = LocalContext.current
    val room = vm.room
    val text = remember { mutableStateOf("") }
    val previewUrl = remember { mutableStateOf<String?>(null) }
    val redOpen = remember { mutableStateOf(false) }
    val redTotal = remember { mutableStateOf("") }
    val redCount = remember { mutableStateOf("") }
    // Inside a room Back returns to the room list; on the list it leaves the page.
    BackHandler(room != null) { vm.back() }
    CompositionLocalProvider(LocalChatRoomVm provides vm) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            if (room == null) {
                PageHeader("聊天室", openDrawer) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
                ErrorBanner(vm.error, Modifier.padding(horizontal = 14.dp))
                val rooms = vm.rooms
                when {
                    vm.loading && rooms.isEmpty() -> LoadingBox()
                    rooms.isEmpty() -> EmptyState("还没有开放的聊天室")
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(rooms.size, RoomListItemsKey({ it.id }, rooms), RoomListItemsContentType(RoomListNoContentType, rooms)) { i ->
                            RoomListItem(rooms, vm)(this, i)
                        }
                    }
                }
            } else {
                RoomTopBar(room, vm, redOpen)
                ErrorBanner(vm.error, Modifier.padding(horizontal = 14.dp))
                val messages = vm.messages
                val listState = rememberLazyListState()
                // New messages (own or from the stream) scroll the list to the end.
                LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(messages.size, RoomChatItemsKey({ it.id }, messages), RoomChatItemsContentType(RoomChatNoContentType, messages)) { i ->
                        RoomChatItemContent(i, messages, vm, onOpenUser, text, previewUrl)
                    }
                }
                ChatInputBar(
                    value = text.value,
                    onValueChange = { text.value = it },
                    onSend = { vm.send(ChatEmoji.toText(text.value)); text.value = "" },
                    onPickImage = { uri ->
                        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                        if (bytes == null) vm.reportError("图片读取失败") else vm.sendImage(bytes, uri.lastPathSegment ?: "image.jpg")
                    },
                    onRecorded = { file, seconds -> vm.sendVoice(file.readBytes(), seconds); file.delete() },
                    enabled = !vm.sending,
                )
            }
        }
    }
    if (redOpen.value) {
        AlertDialog(
            onDismissRequest = { redOpen.value = false },
            title = { Text("发红包") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(redTotal.value, { redTotal.value = it.filter(Char::isDigit) }, label = { Text("积分总额") }, singleLine = true)
                    OutlinedTextField(redCount.value, { redCount.value = it.filter(Char::isDigit) }, label = { Text("红包个数") }, singleLine = true)
                }
            },
            confirmButton = { RedPacketSendButton(vm, redTotal, redCount, redOpen) },
            dismissButton = { TextButton(onClick = { redOpen.value = false }) { Text("取消") } },
        )
    }
    previewUrl.value?.let { url ->
        Dialog(onDismissRequest = { previewUrl.value = null }) {
            BlurImage(url, contentDescription = "预览", modifier = Modifier.fillMaxWidth().clickable { previewUrl.value = null })
        }
    }
}

@Composable
private fun RoomTopBar(room: ChatRoom, vm: ChatRoomViewModel, redOpen: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { vm.back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        Text(room.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = { redOpen.value = true }) { Icon(Icons.Outlined.Redeem, contentDescription = "发红包") }
    }
    // Someone @-ed me here: entering marked it read, the highlight stays until dismissed.
    if (vm.roomMentions.isNotEmpty()) {
        Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth().clickable { vm.dismissMentions() }) {
            Text("有 ${vm.roomMentions.size} 条消息@了你", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** 房间卡片：头像、名称、简介、消息数，有人 @ 我时带未读角标。 */
@Composable
internal fun RoomCardContent(room: ChatRoom, vm: ChatRoomViewModel) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarCircle(room.name, "#6d8cff", imageUrl = room.avatarUrl.ifBlank { null })
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(room.name, style = MaterialTheme.typography.titleMedium)
            if (room.description.isNotBlank()) {
                Text(room.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("${room.messageCount} 条消息", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
        val unread = vm.unreadMentions[room.id] ?: 0
        if (unread > 0) {
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.error) {
                Text("@$unread", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * 一条消息：头像（点开主页，长按 @TA）、昵称、内容（文字/图片/语音/红包）。
 * 长按文字可翻译（[translate]，译不出时是原文）、@TA 或 +1（[onSend]）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatBubble(
    m: ChatRoomMessage,
    mine: Boolean,
    content: String,
    translate: suspend (String) -> String,
    onTextChange: (String) -> Unit,
    onSend: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onOpenUser: (Int) -> Unit,
) {
    val vm = LocalChatRoomVm.current
    val scope = rememberCoroutineScope()
    val nick = m.nickname.ifBlank { m.username }
    var menu by remember { mutableStateOf(false) }
    var translated by remember(m.id) { mutableStateOf<String?>(null) }
    val mentioned = vm != null && m.id in vm.roomMentions
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        if (!mine) {
            AvatarCircle(
                nick, m.avatarColor, size = 36.dp, imageUrl = m.avatarUrl.ifBlank { null },
                modifier = Modifier.combinedClickable(onClick = { onOpenUser(m.userId) }, onLongClick = { onTextChange("@$nick ") }),
            )
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            Text("$nick · ${chatTime(m.createdAt)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            val packetId = Regex("""^\[redpacket](\d+)\[/redpacket]$""").find(m.content)?.groupValues?.get(1)?.toIntOrNull()
            when {
                // A packet that came by the stream carries no details: the claim itself tells what is left.
                packetId != null -> RedPacketCard(m.redPacket ?: ChatRedPacket(id = packetId, count = 1), vm)
                content.startsWith("[img]") -> ChatImageBubble(chatMediaUrl(content.removePrefix("[img]").removeSuffix("[/img]")), onImagePreview)
                content.startsWith("[audio]") -> {
                    val parts = content.removePrefix("[audio]").removeSuffix("[/audio]").split('|')
                    RoomAudioBubble(parts[0], parts.getOrNull(1)?.toIntOrNull() ?: 1, vm)
                }
                else -> Box {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier
                            .then(if (mentioned) Modifier.border(2.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(14.dp)) else Modifier)
                            .combinedClickable(onClick = {}, onLongClick = { menu = true }),
                    ) {
                        ChatEmojiText(
                            content,
                            color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        )
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("翻译") }, onClick = { menu = false; scope.launch { translated = translate(m.content) } })
                        if (!mine) DropdownMenuItem(text = { Text("@TA") }, onClick = { menu = false; onTextChange("@$nick ") })
                        DropdownMenuItem(text = { Text("+1") }, onClick = { menu = false; onSend(m.content) })
                    }
                }
            }
            translated?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
private fun RedPacketCard(packet: ChatRedPacket, vm: ChatRoomViewModel?) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFE2553F)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text("红包", color = Color.White, style = MaterialTheme.typography.titleSmall)
            if (packet.total > 0) Text("${packet.total} 积分 · 已领 ${packet.claimedCount}/${packet.count}", color = Color.White, style = MaterialTheme.typography.labelSmall)
            if (packet.claimed) Text("你领到 ${packet.claimedAmount} 积分", color = Color.White, style = MaterialTheme.typography.labelSmall)
            RedPacketClaimButton(packet, vm?.let { claimRedPacketAction(it) } ?: {})
        }
    }
}

/** 语音气泡：点按播放/暂停（先下载到缓存），旁边「转文字」。 */
@Composable
private fun RoomAudioBubble(path: String, seconds: Int, vm: ChatRoomViewModel?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val url = chatMediaUrl(path)
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val localFileState = remember(url) { mutableStateOf<File?>(null) }
    val sttText = remember(path) { mutableStateOf(sttCache(context).getString(path, null).orEmpty()) }
    val sttVisible = remember { mutableStateOf(false) }
    val sttBusy = remember { mutableStateOf(false) }
    AudioPlayerDisposableEffect(playerState)
    LaunchedEffect(url) { localFileState.value = withContext(Dispatchers.IO) { downloadVoiceFile(url, context) } }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                ChatRoomScreenAudioBubbleContent(url, playerState, playingState, loadingState, localFileState, seconds)()
            }
            Box(Modifier.clickable {
                when {
                    sttBusy.value -> Unit
                    sttText.value.isNotBlank() -> sttVisible.value = !sttVisible.value
                    vm != null -> {
                        sttBusy.value = true
                        scope.launch { transcribeAudio(context, path, { transcribeText(vm, it) }, sttText, sttVisible, sttBusy) }
                    }
                }
            }) { AudioBubbleSttLabel(sttBusy, sttText, sttVisible) }
        }
        if (sttVisible.value && sttText.value.isNotBlank()) {
            Text(sttText.value, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Transcripts kept per voice address, so a voice is sent to the server once.
internal fun sttCache(context: Context): SharedPreferences = context.getSharedPreferences("room_stt", Context.MODE_PRIVATE)

internal fun audioBubblePlayer(playerState: MutableState<MediaPlayer?>): MediaPlayer? = playerState.value
internal fun setAudioBubblePlayer(playerState: MutableState<MediaPlayer?>, player: MediaPlayer?) { playerState.value = player }
internal fun audioBubblePlaying(playingState: MutableState<Boolean>): Boolean = playingState.value
internal fun setAudioBubblePlaying(playingState: MutableState<Boolean>, playing: Boolean) { playingState.value = playing }
internal fun audioBubbleLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value
internal fun setAudioBubbleLoading(loadingState: MutableState<Boolean>, loading: Boolean) { loadingState.value = loading }
internal fun audioBubbleLocalFile(localFileState: MutableState<File?>): File? = localFileState.value
