/*
 * Bundles everything the attachment handler needs into one callable that receives the picked Uri
 * and forwards it, with the captured scope, context, states, agent id, repository and view model,
 * to onUriPicked.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

/**
 * Callback for a picked attachment Uri.
 * Passes the Uri on together with the captured screen state.
 */
class AgentChatUriLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val attachmentsState: MutableState<List<Attachment>>,
    private val repository: Repository,
    private val uploadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val statusState: MutableState<String?>,
    private val messagesState: MutableState<List<Message>?>,
    private val agentId: Long,
    private val viewModel: AgentsViewModel,
) : (android.net.Uri?) -> Unit {
    /**
     * uri is nullable and is not checked here, so any null handling is left to onUriPicked.
     */
    override fun invoke(uri: android.net.Uri?) {
        // The Uri is passed last, after the ten captured values; messagesState here holds a
        // nullable list.
        onUriPicked(
            scope,
            context,
            attachmentsState,
            repository,
            uploadingState,
            errorState,
            statusState,
            messagesState,
            agentId,
            viewModel,
            uri,
        )
    }
}
