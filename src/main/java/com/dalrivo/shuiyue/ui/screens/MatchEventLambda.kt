/*
 * Wraps handleMatchEvent as a (MatchEvent) -> Unit object. The constructor captures the scope,
 * repository, list scroll state and the session, peer, peer-left, phase, message, error and
 * typing-hint states. Each invoke passes them to handleMatchEvent unchanged, with the event last.
 * Anything holding the same MutableState objects sees whatever handleMatchEvent writes to them.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.MatchEvent
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

/** 把匹配推送事件转交给 handleMatchEvent 的回调类。 */
class MatchEventLambda(
    private val scope: CoroutineScope,
    private val repository: SocialRepository,
    private val sessionState: MutableState<MatchSession?>,
    private val peerState: MutableState<MatchPeer?>,
    private val peerLeftState: MutableState<Boolean>,
    private val phaseState: MutableState<String>,
    private val messagesState: MutableState<List<MatchMessage>>,
    private val errorState: MutableState<String>,
    private val listState: LazyListState,
    private val typingHintState: MutableState<Boolean>,
) : (MatchEvent) -> Unit {
    /**
     * The argument order must match handleMatchEvent's parameters, and nothing is filtered first.
     */
    override fun invoke(event: MatchEvent) =
        handleMatchEvent(
            scope,
            repository,
            sessionState,
            peerState,
            peerLeftState,
            phaseState,
            messagesState,
            errorState,
            listState,
            typingHintState,
            event,
        )
}
