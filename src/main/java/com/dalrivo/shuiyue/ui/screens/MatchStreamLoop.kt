/*
 * Keeps a random-match event stream open while the screen is active and writes each event into the
 * Compose states it shares with the screen. run() calls streamMatch in an endless loop; a failed
 * connection is caught, and after any failure or normal return it waits 3 seconds before
 * reconnecting. Message, typing and leave events are dropped unless they carry the current session
 * id. Match-found, message, recall and typing-reset work runs in coroutines launched in scope,
 * outside the stream callback.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.ToastCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 随机匹配长连接循环：每次断开后等待 3 秒重连，收到事件分发给各处理器
 */
internal class MatchStreamLoop(
    private val repository: SocialRepository,
    private val scope: CoroutineScope,
    private val session: MutableState<MatchSession?>,
    private val peer: MutableState<MatchPeer?>,
    private val peerLeft: MutableState<Boolean>,
    private val phase: MutableState<String>,
    private val messages: MutableState<List<MatchMessage>>,
    private val error: MutableState<String?>,
    private val listState: LazyListState,
    private val typingHint: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            while (true) {
                try {
                    // The lambda runs once per event; unknown event types are ignored by the else
                    // branch.
                    repository.streamMatch { event ->
                        when (event.type) {
                            "match_found" -> {
                                val s = event.session
                                if (s != null) {
                                    scope.launch {
                                        handleMatchFound(s, repository, session, peer, peerLeft, phase, messages, error, scope, listState)
                                    }
                                }
                            }
                            "match_message" -> {
                                val msg = event.message
                                // With no current session the id falls back to -1L, so a message
                                // for session 42 is compared against -1 and dropped.
                                if (msg != null && msg.sessionId == (session.value?.id ?: -1L)) {
                                    scope.launch { handleIncomingMessage(msg, messages, typingHint, scope, listState) }
                                }
                            }
                            "match_typing" -> {
                                if (event.sessionId == (session.value?.id ?: -1L)) {
                                    // The hint is set right away, and each typing event launches
                                    // its own clearTypingHint coroutine.
                                    typingHint.value = true
                                    scope.launch { clearTypingHint(typingHint) }
                                }
                            }
                            "match_left" -> {
                                val sess = session.value?.id ?: -1L
                                if (event.sessionId == sess) {
                                    // Only the peerLeft flag and a toast change here; session,
                                    // phase and messages stay as they are.
                                    peerLeft.value = true
                                    ToastCenter.show("对方已结束本次会话")
                                }
                            }
                            "match_recall" -> {
                                scope.launch {
                                    try {
                                        // A new list is assigned so the state change is observed;
                                        // messages with the recalled id get empty content and
                                        // recalled = true. This event is not checked against the
                                        // session id.
                                        messages.value = messages.value.map { m ->
                                            if (m.id == event.messageId) {
                                                m.copy(content = "", recalled = true)
                                            } else {
                                                m
                                            }
                                        }
                                    } catch (e: Exception) {
                                        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }
                } catch (e: Exception) {
                    // 连接中断：等待后重连
                }
                // The outer catch sees only a CancellationException from here. The inner catch
                // also swallows a CancellationException thrown during streamMatch, but this delay
                // then throws, because the coroutine is already cancelled.
                delay(3000)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // leaving the screen cancels the loop: not an error
        } catch (e: Exception) {
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
}
