package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** openSession 的错误边界包装。 */
internal suspend fun openSessionSafely(
    session: MatchSession,
    repository: SocialRepository,
    sessionState: MutableState<MatchSession?>,
    peerState: MutableState<MatchPeer?>,
    peerLeftState: MutableState<Boolean>,
    phaseState: MutableState<String>,
    messagesState: MutableState<List<MatchMessage>>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // Any Exception other than cancellation thrown by openSession is caught here, so it does not reach the caller. The
    // failure is reported through ErrorBus, not errorState.
    try {
        openSession(
            repository,
            sessionState,
            peerState,
            peerLeftState,
            phaseState,
            messagesState,
            errorState,
            scope,
            listState,
            session,
        )
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // A null message falls back to the generic network-error text.
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
