/*
 * Renders a chat between the user and one agent: a header with the agent's name and a menu, a
 * scrolling list of message bubbles, an optional emoji panel and an input row. AgentChatScreen
 * holds all screen state in remembered variables. It loads the conversation from the Repository
 * when agentId changes, appends messages through send, and uploads a picked image before sending
 * its URL as an [img]…[/img] text message. MessageBubble reads that marker back through imageOf to
 * choose between an image, a hidden-image notice or text. formatChatTime turns a timestamp into a
 * short label using the two shared formats.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.data.AgentMessage
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ARGB colour used as the background of the user's own bubbles; their text is drawn in white on
 * it.
 */
private const val GREEN_BUBBLE = 0xFF3EB575

/**
 * Time-only format that formatChatTime picks for timestamps no more than 24 hours old.
 */
private val chatTimeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
/**
 * Month-and-day format that formatChatTime picks for anything older than 24 hours.
 */
private val chatDayFormat = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

/** 角色对话页：消息气泡 + 表情/图片。 */
@Composable
fun AgentChatScreen(
    repo: Repository,
    session: SessionStore,
    agentId: Long,
    myName: String,
    myAvatar: String?,
    vm: AgentsViewModel,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var agent by remember { mutableStateOf<Agent?>(null) }
    var messages by remember { mutableStateOf<List<AgentMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var emojiOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }

    // Runs again only when agentId changes. runCatching absorbs repository failures and shows them
    // as a toast, so loading is cleared whether the fetch succeeded or not. Only an exception
    // thrown outside that block reaches ErrorBus.
    LaunchedEffect(agentId) {
        try {
            loading = true
            runCatching { repo.agentMessages(agentId) }
                .onSuccess { agent = it.agent; messages = it.messages }
                .onFailure { ToastCenter.show(it.message ?: "加载会话失败", true) }
            loading = false
        } catch (e: Exception) {
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
    // Keyed on the message count and the sending flag, so it runs again after a message is added
    // or when the typing row appears or disappears. It does nothing for an empty list or when the
    // session has turned auto-scroll off.
    LaunchedEffect(messages.size, sending) {
        try {
            if (messages.isEmpty() || !session.autoScroll) return@LaunchedEffect
            // While a reply is pending, the typing row is the last item, so the target moves one
            // past the last message. For example, with 5 messages the target is index 4, or index
            // 5 while sending.
            runCatching { listState.animateScrollToItem(messages.size - 1 + if (sending) 1 else 0) }
        } catch (e: Exception) {
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }

    // 先乐观地插入自己的消息，失败时再移除。
    fun send(text: String) {
        val c = text.trim()
        // The same check as canSend. The image path waits for any pending reply before it
        // calls this, so an uploaded image is not dropped here.
        if (c.isEmpty() || sending) return
        // The id is the negated clock in milliseconds, and the catch block uses it to find and
        // remove exactly this entry. The timestamp is in seconds, which is the unit formatChatTime
        // expects for small values.
        val optimistic = AgentMessage(
            -System.currentTimeMillis(), "user", c, System.currentTimeMillis() / 1000, true,
        )
        messages = messages + optimistic
        emojiOpen = false; sending = true
        scope.launch {
            try {
                // The reply is appended only if the response carries one. Otherwise the optimistic
                // user message stays on its own.
                repo.sendAgentMessage(agentId, c).reply?.let { messages = messages + it }
            } catch (e: Exception) {
                messages = messages.filterNot { m -> m.id == optimistic.id }
                ToastCenter.show(e.message ?: "发送失败", true)
            } finally {
                // Runs on success and failure alike, so the send button and the typing row are
                // always released. The view model is then asked to load again.
                sending = false; vm.load()
            }
        }
    }

    // 图片选取 + 上传，再作为图片消息发出。
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            uploading = true
            runCatching {
                val part = ctx.contentResolver.openInputStream(uri)!!.use { ins ->
                    val body = ins.readBytes().toRequestBody("image/*".toMediaTypeOrNull())
                    MultipartBody.Part.createFormData("file", "upload.jpg", body)
                }
                val url = repo.uploadImage(part)
                // snapshotFlow suspends until sending becomes false. The loop checks again after
                // resuming because another send may have started in between. Without this wait,
                // send would return early and the uploaded image would be lost.
                while (sending) snapshotFlow { sending }.first { !it }
                // The URL is wrapped in the marker that imageOf recognises, so the message appears
                // as an image bubble.
                send("[img]$url[/img]")
            }.onFailure { ToastCenter.show(it.message ?: "图片发送失败", true) }
            // Cleared after success or failure, which enables the image button again. The button
            // stays disabled while an upload is running.
            uploading = false
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { backIcon() }
                Column(Modifier.weight(1f)) {
                    // Shows a placeholder title until the agent has loaded.
                    Text(
                        agent?.name ?: "角色", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        if (sending) "对方正在输入…" else "在线",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) { moreIcon() }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Asks the view model to create a post for this agent with empty text.
                        // Both menu actions do nothing while the agent is still null.
                        DropdownMenuItem(text = { Text("角色写贴") }, onClick = {
                            menuOpen = false; agent?.let { vm.post(it, "") }
                        })
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text("删除角色", color = MaterialTheme.colorScheme.error) },
                            onClick = { menuOpen = false; agent?.let { vm.delete(it.id, onDeleted) } },
                        )
                    }
                }
            }
        }

        Box(Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(12.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each bubble's state with its message as the list changes. The
                // typing row uses a String key, so it cannot clash with the Long message ids.
                items(messages, key = { it.id }) { m ->
                    MessageBubble(m, session, agent, myAvatar, myName, repo)
                }
                if (sending) item(key = "typing") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        AgentAvatar(agent, repo)
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            color = MaterialTheme.colorScheme.surface,
                            shape = RoundedCornerShape(4.dp, 12.dp, 12.dp, 12.dp),
                        ) {
                            Text(
                                "… 正在输入", modifier = Modifier.padding(12.dp, 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = (14 * 0.95f).sp,
                            )
                        }
                    }
                }
            }
            // Drawn over the list inside the same Box, so it covers the empty list during the
            // first load.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        if (emojiOpen) {
            // Picked emoji are appended to the current input rather than sent directly.
            EmojiPanel(onPick = { input += it })
        }

        Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                IconButton(onClick = { emojiOpen = !emojiOpen }) { emojiIcon() }
                IconButton(
                    onClick = {
                        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !uploading,
                ) { imageIcon() }
                TextField(
                    value = input, onValueChange = { input = it.take(2000) },
                    modifier = Modifier.weight(1f).heightIn(),
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    placeholder = { Text("发送消息… 、* 包住动作/心理") },
                    maxLines = 4,
                )
                Spacer(Modifier.width(6.dp))
                // Blank text is rejected here as well as in send, because send trims it. Both
                // checks also block sending while a reply is pending.
                val canSend = input.isNotBlank() && !sending
                Surface(
                    modifier = Modifier.padding(bottom = 4.dp).clickable(enabled = canSend) {
                        // The field is cleared right after calling send. On failure, the text is
                        // not restored to the field.
                        send(input); input = ""
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = if (canSend) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        Text(
                            "发送",
                            color = if (canSend) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun MessageBubble(
    message: AgentMessage,
    session: SessionStore,
    agent: Agent?,
    myAvatar: String?,
    myName: String,
    repo: Repository,
) {
    // Only the "user" role counts as the user's own message. Every other role is drawn on the
    // agent's side with the agent's avatar.
    val isMe = message.role == "user"
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isMe) { AgentAvatar(agent, repo); Spacer(Modifier.width(8.dp)) }
        // The sharp 2dp corner is the top corner nearest the avatar: top-end for the user,
        // top-start for the agent.
        val shape = if (isMe) RoundedCornerShape(10.dp, 2.dp, 10.dp, 10.dp)
        else RoundedCornerShape(2.dp, 10.dp, 10.dp, 10.dp)
        val bubbleColor = if (isMe) Color(GREEN_BUBBLE) else MaterialTheme.colorScheme.surface
        Surface(
            modifier = Modifier.widthIn(max = 280.dp), shape = shape, color = bubbleColor,
        ) {
            val img = imageOf(message.content)
            when {
                // An image message with no-image mode on shows a notice instead of loading
                // anything. Text messages are unaffected by this mode.
                img != null && session.noImageMode ->
                    Text(
                        "[图片已按无图模式隐藏]",
                        modifier = Modifier.padding(12.dp, 9.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                img != null ->
                    BlurImage(
                        repo.imageUrl(img),
                        contentDescription = null,
                        modifier = Modifier.size(160.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                else -> {
                    // Only agent text goes through L10n.tr. The user's own text is shown exactly
                    // as typed.
                    val textContent = if (isMe) message.content else L10n.tr(message.content)
                    Text(
                        textContent,
                        modifier = Modifier.padding(12.dp, 9.dp),
                        color = if (isMe) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = (session.chatFontScale * 14.5f).sp,
                        lineHeight = (session.chatFontScale * 20f * session.lineSpacing).sp,
                    )
                }
            }
        }
        if (isMe) {
            Spacer(Modifier.width(8.dp))
            AvatarOf(name = myName, url = myAvatar, repo = repo)
        }
    }
}

@Composable
private fun AgentAvatar(agent: Agent?, repo: Repository) {
    // Falls back to the same placeholder name as the header while the agent is unknown.
    AvatarOf(agent?.name ?: "角色", agent?.avatarUrl, repo)
}

@Composable
private fun AvatarOf(name: String, url: String?, repo: Repository) {
    Box(
        modifier = Modifier.size(38.dp).clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (!url.isNullOrBlank()) {
            BlurImage(
                repo.imageUrl(url),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no usable URL, shows the first character of the trimmed name, or a fixed
            // character when the name is blank.
            Text(
                name.trim().take(1).ifBlank { "角" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

@Composable
private fun EmojiPanel(onPick: (String) -> Unit) {
    val emojis = listOf(
        "😊", "😍", "🥰", "😘", "😳", "😭", "😅", "😂", "🤭", "😴",
        "🙈", "💕", "❤️", "💔", "🌙", "☀️", "🌸", "🍀", "🎁", "☕",
        "🍰", "🍜", "🎵", "📷", "✈️", "🏠", "🐱", "🐶", "😷", "🤗",
        "👍", "👏", "🙏", "💪", "🤔", "😌", "😉", "🥺", "😤", "🤍",
    )
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(8.dp),
    ) {
        // The 40 emoji are split into 4 rows of 10.
        emojis.chunked(10).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { e ->
                    Text(
                        e, modifier = Modifier.clickable { onPick(e) }.padding(6.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
    }
}

private fun imageOf(content: String): String? {
    // Text counts as an image only if it starts with the marker.
    if (!content.startsWith("[img]")) return null
    val end = content.indexOf("[/img]")
    // A closing tag at index 5 means the marker is empty, as in "[img][/img]", and a missing tag
    // gives -1; both return null. For "[img]abc[/img]", end is 8 and the result is "abc". A blank
    // URL also returns null, so the message is shown as text.
    if (end <= 5) return null
    return content.substring(5, end).trim().takeIf { it.isNotBlank() }
}

/** 消息时间：24 小时内 HH:mm，更早 M月d日 HH:mm。 */
fun formatChatTime(seconds: Long): String {
    // Values above 10_000_000_000 are taken as milliseconds already, and smaller ones as seconds.
    // For example, 1_000 becomes 1_000_000 ms.
    val ms = if (seconds > 10_000_000_000L) seconds else seconds * 1000
    val now = System.currentTimeMillis()
    val date = Date(ms)
    // More than 86_400_000 ms (24 hours) in the past selects the day format. A timestamp in the
    // future gives a negative difference and so uses the time-only format.
    return (if (now - ms > 86_400_000L) chatDayFormat else chatTimeFormat).format(date)
}
