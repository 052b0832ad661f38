/*
 * Renders the anonymous random-match screen, picking its layout from the phase string: a waiting
 * view, a loading box, an idle setup view, or, for any other value, the live chat. The class holds
 * no state of its own; every MutableState and the list state come from the caller, are read here
 * to drive recomposition, and are written through click and input callbacks. Chat actions are
 * handed to top-level helpers that receive the same state holders. Keystrokes update the input and
 * send a throttled typing notice through the repository.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.ChatInputBar
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.chatMediaUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Bundles the screen's shared state holders so the composable and its handlers work on the same
 * instances; the caller owns them and must keep them alive across recompositions, or edits made
 * here are lost.
 */
internal class MatchScreenContent(
    private val scope: CoroutineScope,
    private val repo: SocialRepository,
    private val phase: MutableState<String>,
    private val wantGender: MutableState<String>,
    private val wantRegion: MutableState<String>,
    private val error: MutableState<String?>,
    private val showGenderDialog: MutableState<Boolean>,
    private val showRegionDialog: MutableState<Boolean>,
    private val waitSeconds: MutableIntState,
    private val waitingCount: MutableIntState,
    private val listState: LazyListState,
    private val context: Context,
    private val peerLeft: MutableState<Boolean>,
    private val session: MutableState<MatchSession?>,
    private val peer: MutableState<MatchPeer?>,
    private val messages: MutableState<List<MatchMessage>>,
    private val previewUrl: MutableState<String?>,
    private val input: MutableState<String>,
    private val lastTypingSent: MutableState<Long>,
    private val sending: MutableState<Boolean>,
    private val moderationMsg: MutableState<String?>
) {
    /**
     * Called as an operator, so a holder instance can be used like a composable function; padding
     * is the Scaffold-style inset applied to the whole content box.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The phase is matched as a plain string, so any value other than "waiting", "loading"
            // or "idle" falls through to the chat layout, including a misspelled phase.
            when (phase.value) {
                "waiting" -> {
                    // Reads the wait counters each recomposition, so the caller ticking
                    // waitSeconds or waitingCount refreshes this view without any work here.
                    MatchWaiting(
                        wantGender.value,
                        wantRegion.value,
                        waitSeconds.intValue,
                        waitingCount.intValue,
                        { cancelMatch(scope, repo, phase) }
                    )
                }
                "loading" -> {
                    LoadingBox()
                }
                "idle" -> {
                    // The first and third callbacks both set showGenderDialog; the second sets
                    // showRegionDialog. The dialogs themselves are shown by whoever observes these
                    // flags.
                    MatchIdle(
                        wantGender.value,
                        wantRegion.value,
                        error.value,
                        { showGenderDialog.value = true },
                        { showRegionDialog.value = true },
                        { showGenderDialog.value = true }
                    )
                }
                else -> {
                    Column(Modifier.fillMaxSize()) {
                        // When the peer has left, this banner sits above the header, and the input
                        // bar below is disabled with a different placeholder; both read the same
                        // peerLeft flag.
                        if (peerLeft.value) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "对方已结束本次会话",
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // The banner's back button and the header's end button call
                                // leaveSession with identical arguments, so either path ends the
                                // session the same way.
                                TextButton(onClick = {
                                    leaveSession(scope, session, repo, peer, messages, peerLeft, phase)
                                }) {
                                    Text("返回")
                                }
                            }
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A nickname is used unless it is blank; a blank nickname falls back
                            // to the username, and to the single character "对" if that is null. A
                            // null peer or null nickname goes straight to "对", so a peer with
                            // nickname null and username "lin" still shows "对".
                            val avatarName = peer.value?.nickname?.let { nickname ->
                                if (nickname.isBlank()) peer.value?.username ?: "对" else nickname
                            } ?: "对"
                            // The avatar image URL is passed only when it is non-blank, after
                            // going through chatMediaUrl; otherwise null is passed and the circle
                            // is drawn from the name and color, with "#6d8cff" as the default
                            // color.
                            AvatarCircle(
                                avatarName,
                                peer.value?.avatarColor ?: "#6d8cff",
                                38.dp,
                                peer.value?.avatarUrl?.takeIf { !it.isBlank() }?.let { chatMediaUrl(it) }
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                // Same fallback chain as the avatar name, but ending in an empty
                                // string, so the header title can be blank while the avatar still
                                // shows "对".
                                val peerName = peer.value?.nickname?.let { nickname ->
                                    if (nickname.isBlank()) peer.value?.username ?: "" else nickname
                                } ?: ""
                                Text(
                                    peerName,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // A missing gender label leaves the second line starting directly
                                // with the " · " separator.
                                val peerGender = peer.value?.genderLabel ?: ""
                                Text(
                                    peerGender + " · 匿名会话",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Takes a snapshot of the session before launching, so a report still
                            // targets the session that was open at the click even if the session
                            // changes while the call runs. With no session the click does nothing.
                            TextButton(onClick = {
                                val current = session.value ?: return@TextButton
                                scope.launch {
                                    repo.reportMatch(current)
                                }
                            }) {
                                Text("举报")
                            }
                            TextButton(onClick = {
                                leaveSession(scope, session, repo, peer, messages, peerLeft, phase)
                            }) {
                                Text("结束")
                            }
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                        // An empty message list shows a centered hint instead of the LazyColumn;
                        // both take the remaining height via weight(1f) so the input bar stays
                        // pinned at the bottom.
                        if (messages.value.isEmpty()) {
                            Box(
                                Modifier.fillMaxWidth().weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "会话已建立，可发送消息",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        } else {
                            // listState comes from the constructor, so the send helpers that also
                            // receive it can scroll this same list after appending a message.
                            LazyColumn(
                                Modifier.fillMaxWidth().weight(1f),
                                state = listState,
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(messages.value) { message ->
                                    MatchMessageItem(message, scope, repo, peer, previewUrl)
                                }
                            }
                        }
                        // Text, image and voice sends each get the state they need passed
                        // explicitly; the bar is disabled while a send is in flight or after the
                        // peer has left, which blocks a second send from starting.
                        ChatInputBar(
                            input.value,
                            { onInputChange(it) },
                            { sendText(scope, session, input, sending, repo, messages, listState, moderationMsg, error) },
                            { uri: Uri -> sendImage(scope, session, repo, context, messages, listState, moderationMsg, error, uri) },
                            { file: File, seconds: Int -> sendVoice(scope, session, repo, messages, listState, moderationMsg, error, file, seconds) },
                            placeholder = if (peerLeft.value) "会话已结束" else "输入消息…",
                            enabled = !sending.value && !peerLeft.value
                        )
                    }
                }
            }
        }
    }

    /**
     * Always stores the new text first, so the field never lags behind typing even when no notice
     * is sent.
     */
    private fun onInputChange(text: String) {
        input.value = text
        // Worked example: with lastTypingSent at 10,000 ms, a keystroke at 12,500 gives 2,500,
        // which is not above 3000, so nothing is sent; one at 13,001 sends. A gap of exactly 3000
        // is also skipped because the test is strict. Blank text never sends and does not move the
        // timestamp.
        val now = System.currentTimeMillis()
        // Send a typing notice at most once every 3 seconds.
        if (!text.isBlank() && now - lastTypingSent.value > 3000L) {
            // The timestamp is updated before the session check, so a keystroke with no session
            // still starts a new three-second window.
            lastTypingSent.value = now
            // Read once into a local so the launched coroutine sends to the session seen at the
            // keystroke; a null session just skips the network call.
            val current = session.value
            if (current != null) {
                scope.launch {
                    repo.sendMatchTyping(current)
                }
            }
        }
    }
}
