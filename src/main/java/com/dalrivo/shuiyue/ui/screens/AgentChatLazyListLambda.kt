/*
 * Wraps the chat screen's state in an object of type (LazyListScope) -> Unit, so it can be passed
 * wherever list content is expected and fills the list through messageListContent on each call.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore

/** Fills the chat list, passing the captured screen state on. */
class AgentChatLazyListLambda(
    private val messagesState: MutableState<List<Message>>,
    private val store: SessionStore,
    private val sessionId: String,
    private val agentName: String,
    private val repository: Repository,
    private val inputState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Each call hands on the MutableState holders themselves rather than their values, so
     * messageListContent can read and write the screen state at the time it runs.
     */
    override fun invoke(listScope: LazyListScope) {
        messageListContent(
            messagesState,
            store,
            sessionId,
            agentName,
            repository,
            inputState,
            sendingState,
            listScope,
        )
    }
}
