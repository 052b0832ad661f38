/*
 * Renders chat message bodies and the chat input bar. A message string is sorted by its markup:
 * `[img]…[/img]` goes to an image bubble, `[audio]path|seconds[/audio]` to a voice bubble, and
 * anything else to text whose `[qq:eN]` tokens become inline emoji images. Every media path passes
 * through chatMediaUrl before loading. The voice bubble downloads its file off the main thread and
 * builds a MediaPlayer only on the first tap. The input bar switches between a text field and a
 * hold-to-talk pad, handing its recording state holders to pressToRecord, and appends emoji picked
 * from the panel to the current text.
 */
package com.dalrivo.shuiyue.ui.components

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.ImageHost
import com.dalrivo.shuiyue.ui.screens.RichChatInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Whitespace is trimmed first, and a blank path returns an empty string without calling
 * ImageHost.of; for example, " /a.png " becomes ImageHost.of("/a.png").
 */
fun chatMediaUrl(path: String): String {
    val value = path.trim()
    if (value.isEmpty()) return ""
    return ImageHost.of(value)
}

@Composable
fun ChatEmojiText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium
) {
    // Group 1 captures the code with its letter, so "[qq:e12]" yields "e12"; the regex is built
    // once per composition.
    val pattern = remember { Regex("""\[qq:(e\d+)]""") }
    // Keyed on text, so the matches are recomputed only when the message changes.
    val matches = remember(text) { pattern.findAll(text).toList() }
    // Plain messages skip the annotated string and the inline map entirely.
    if (matches.isEmpty()) {
        Text(text, modifier = modifier, color = color, style = style)
        return
    }
    // Each placeholder id in the annotated string must have an entry in this map, or nothing is
    // drawn in its place.
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    val annotated = buildAnnotatedString {
        var last = 0
        matches.forEachIndexed { index, match ->
            append(text.substring(last, match.range.first))
            // The id comes from the match index, so the same emoji repeated twice still gets two
            // separate entries.
            val id = "qq$index"
            // The raw token is stored as the placeholder's alternate text.
            appendInlineContent(id, match.value)
            // The code already carries its "e", which gives paths like /emoji/qq/e12.png, the same
            // form the panel builds from "e$code".
            val code = match.groupValues[1]
            inlineContent[id] = InlineTextContent(
                Placeholder(20.sp, 20.sp, PlaceholderVerticalAlign.TextCenter)
            ) {
                BlurImage(
                    model = chatMediaUrl("/emoji/qq/$code.png"),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    showPulse = false
                )
            }
            // range.last is inclusive, so adding one steps past the "]". For "hi[qq:e1]!" the
            // match spans 2..8, last becomes 9, and "!" is appended after the loop.
            last = match.range.last + 1
        }
        // Adds any text after the final match, which may be empty.
        append(text.substring(last))
    }
    Text(annotated, modifier = modifier, color = color, style = style, inlineContent = inlineContent)
}

@Composable
fun ChatImageBubble(url: String, onPreview: (String) -> Unit) {
    // Zero means the image size is not yet known; keying on url resets it when the bubble is
    // reused for another image.
    var aspect by remember(url) { mutableStateOf(0f) }
    // Wide images get a fixed 210dp width and tall ones a fixed 280dp height. Aspect 1.5 gives
    // 210×140dp, aspect 0.5 gives 140×280dp, aspect 0.75 gives 210×280dp, and before loading the
    // box is 200×150dp.
    val width = when {
        aspect <= 0f -> 200.dp
        aspect >= 0.75f -> 210.dp
        else -> (280f * aspect).dp
    }
    val height = when {
        aspect <= 0f -> 150.dp
        aspect >= 0.75f -> (210f / aspect).dp
        else -> 280.dp
    }
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .clickable { onPreview(url) },
        contentAlignment = Alignment.TopStart
    ) {
        BlurImage(
            model = url,
            contentDescription = "图片",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            onSuccess = { state ->
                val drawable = state.result.drawable
                val srcWidth = drawable.intrinsicWidth
                val srcHeight = drawable.intrinsicHeight
                if (srcWidth > 0 && srcHeight > 0) {
                    // Writing aspect recomposes the box at its new size; the guard ignores
                    // drawables that report no intrinsic size.
                    aspect = srcWidth.toFloat() / srcHeight.toFloat()
                }
            }
        )
    }
}

@Composable
fun ChatAudioBubble(url: String, seconds: Int, mine: Boolean) {
    val context = LocalContext.current
    var playing by remember { mutableStateOf(false) }
    // Not keyed on url; the effect below releases it when the url changes or the bubble leaves
    // composition.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var localFile by remember(url) { mutableStateOf<File?>(null) }

    // Releasing here stops playback and frees the native player if the bubble scrolls away
    // mid-play.
    DisposableEffect(url) {
        onDispose { runCatching { player?.release() }; player = null }
    }
    LaunchedEffect(url) {
        // Skips the download when a file is already held for this url.
        if (localFile != null) return@LaunchedEffect
        try {
            // The loader runs on the IO dispatcher, and its result is written back on the
            // composition's dispatcher.
            localFile = withContext(Dispatchers.IO) { loadChatAudioFile(context, url) }
        } catch (t: CancellationException) {
            // Rethrown so that leaving composition cancels quietly instead of reporting an error.
            throw t
        } catch (t: Exception) {
            // On failure localFile stays null, and a later tap streams directly from the url.
            ErrorBus.show(t.message ?: "网络异常，请稍后重试")
        }
    }

    // 70dp plus 2dp per second, capped at 60 seconds: 5 s gives 80dp, and 90 s gives 190dp.
    val width = (70 + seconds.coerceAtMost(60) * 2).dp
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // A tap toggles pause and resume on an existing player, or builds a new one
                    // when there is none.
                    val active = player
                    if (active != null && playing) {
                        runCatching { active.pause() }
                        playing = false
                    } else if (active != null && !playing) {
                        runCatching { active.start() }
                        playing = true
                    } else {
                        // Any exception during setup releases the half-built player and clears it,
                        // so the next tap starts over.
                        runCatching {
                            val created = MediaPlayer()
                            // Stored at once, so a setup failure below releases it.
                            player = created
                            val file = localFile
                            // The downloaded copy is preferred; otherwise the player streams from
                            // the remote url.
                            if (file != null && file.exists()) created.setDataSource(file.absolutePath) else created.setDataSource(url)
                            created.setOnPreparedListener { mp ->
                                playing = true
                                mp.start()
                            }
                            // The player is released and cleared on completion, so the next tap
                            // builds a fresh one and plays from the start.
                            created.setOnCompletionListener {
                                playing = false
                                it.release()
                                player = null
                            }
                            // Playback begins in the prepared listener, not here.
                            created.prepareAsync()
                        }.onFailure { runCatching { player?.release() }; player = null }
                    }
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Mic,
                contentDescription = "语音",
                modifier = Modifier.size(18.dp),
                tint = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(6.dp))
            // The ″ mark follows the duration in seconds, prefixed with a playing label while
            // audio runs.
            Text(
                text = (if (playing) "播放中 " else "") + "${seconds}″",
                style = MaterialTheme.typography.labelMedium,
                color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
fun ChatMessageBody(
    content: String,
    recalled: Boolean,
    mine: Boolean,
    onPreview: (String) -> Unit
) {
    // A recalled flag hides the content whatever markup it holds.
    if (recalled) {
        Text("消息已撤回", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        return
    }
    when {
        // removeSuffix leaves the text unchanged when the closing tag is missing.
        content.startsWith("[img]") -> {
            val url = chatMediaUrl(content.removePrefix("[img]").removeSuffix("[/img]"))
            ChatImageBubble(url = url, onPreview = onPreview)
        }
        content.startsWith("[audio]") -> {
            // "[audio]/a.amr|7[/audio]" splits into ["/a.amr", "7"], giving seconds 7; a missing
            // or non-numeric second part falls back to 1.
            val parts = content.removePrefix("[audio]").removeSuffix("[/audio]").split('|')
            val url = chatMediaUrl(parts[0])
            val seconds = parts.getOrNull(1)?.toIntOrNull() ?: 1
            ChatAudioBubble(url = url, seconds = seconds, mine = mine)
        }
        else -> Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
        ) {
            // Only plain text gets the rounded background here; image and audio bubbles draw their
            // own.
            ChatEmojiText(
                content,
                color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
    }
}

@Composable
fun ChatEmojiPanel(onPick: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Eight fixed columns, with height capped at 190dp so larger sets scroll inside the panel.
    val codes = ChatEmoji.codes
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 190.dp)
            .background(MaterialTheme.colorScheme.surface),
        contentPadding = PaddingValues(8.dp)
    ) {
        // onPick receives the grid index, not the code. The caller maps it back through
        // ChatEmoji.codes and ChatEmoji.char.
        items(codes.size) { index ->
            val code = codes[index]
            Box(
                modifier = Modifier
                    .padding(3.dp)
                    .aspectRatio(1f)
                    .clickable { onPick(index) },
                contentAlignment = Alignment.Center
            ) {
                // Builds the same "e"-prefixed file name that ChatEmojiText resolves from a token.
                BlurImage(
                    model = chatMediaUrl("/emoji/qq/e$code.png"),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp)
                )
            }
        }
    }
}

/** 聊天输入条：语音/键盘切换 + 表情 + 图片 + 发送；语音模式下按住说话，松开发送。 */
@Composable
fun ChatInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onPickImage: (Uri) -> Unit,
    onRecorded: (File, Int) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "输入消息…",
    enabled: Boolean = true
) {
    val context = LocalContext.current
    var voiceMode by remember { mutableStateOf(false) }
    var emojiOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    // The state objects are kept alongside the delegates because pressToRecord takes the holders
    // themselves and updates them from inside the gesture coroutine.
    val recordingState = remember { mutableStateOf(false) }
    val recording by recordingState
    // The recorder lives in a holder so pressToRecord can set it and the dispose effect below can
    // release it.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    var recorder by recorderState
    val recordFile = remember { mutableStateOf<File?>(null) }
    val recordStart = remember { mutableStateOf(0L) }

    // GetContent yields null when the picker is cancelled, and only a non-null Uri reaches
    // onPickImage.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(onPickImage) }
    // A grant only shows a toast; recording begins on the user's next press, not here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) ToastCenter.show("麦克风已授权，按住麦克风即可说话")
        else ToastCenter.show("未获得麦克风权限，无法发送语音", true)
    }

    // Releases any recorder still held when the bar leaves composition, for example mid-recording.
    DisposableEffect(Unit) {
        onDispose { runCatching { recorder?.release() }; recorder = null }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 语音 ↔ 键盘
            IconButton(onClick = { voiceMode = !voiceMode }, modifier = Modifier.size(38.dp)) {
                Icon(
                    imageVector = Icons.Outlined.Mic,
                    contentDescription = if (voiceMode) "切换键盘" else "语音",
                    modifier = Modifier.size(21.dp),
                    tint = if (voiceMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // In voice mode the text field is replaced by the press-and-hold pad.
            if (voiceMode) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surfaceVariant)
                        .pointerInput(enabled) {
                            // While disabled the block returns at once, so presses on the pad do
                            // nothing.
                            if (!enabled) return@pointerInput
                            // onPress hands its press scope to pressToRecord together with the
                            // shared holders and the onRecorded callback.
                            detectTapGestures(
                                onPress = {
                                    pressToRecord(
                                        it, context, permissionLauncher, recordingState, recorderState,
                                        recordFile, recordStart, onRecorded,
                                    )
                                }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (recording) "松开发送" else "按住 说话",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (recording) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Text mode shows the rich input, growing from 38dp up to 92dp before it stops
                // expanding.
                RichChatInput(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 38.dp, max = 92.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            }
            // 表情
            IconButton(onClick = { emojiOpen = !emojiOpen }, modifier = Modifier.size(38.dp)) {
                ChatEmojiIcon()
            }
            // 更多 / 发送
            if (value.isNotBlank()) {
                TextButton(onClick = onSend, enabled = enabled) { Text("发送") }
            } else {
                Box {
                    IconButton(onClick = { moreOpen = true }, modifier = Modifier.size(38.dp)) {
                        ChatMoreIcon()
                    }
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("图片") },
                            onClick = { moreOpen = false; imagePicker.launch("image/*") },
                            leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) }
                        )
                    }
                }
            }
        }
        if (emojiOpen) {
            // The panel reports a grid index, which is mapped to its code and then its character
            // and appended at the end of the value, not at the cursor.
            ChatEmojiPanel(onPick = { onValueChange(value + ChatEmoji.char(ChatEmoji.codes[it])) })
        }
    }
}

/** 输入条上的表情按钮图标。 */
@Composable
fun ChatEmojiIcon() {
    Icon(
        imageVector = Icons.Outlined.EmojiEmotions,
        contentDescription = "表情",
        modifier = Modifier.size(21.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** 输入条上的「更多」按钮图标。 */
@Composable
fun ChatMoreIcon() {
    Icon(
        imageVector = Icons.Outlined.AddCircleOutline,
        contentDescription = "更多",
        modifier = Modifier.size(21.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * A new formatter is built on each call, giving 24-hour time in the default time zone, such as
 * 14:05.
 */
fun chatTime(ts: Long): String =
    SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))
