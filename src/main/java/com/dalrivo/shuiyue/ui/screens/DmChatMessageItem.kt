/*
 * Renders one message row of a lazy chat list. It hands DmBubbleRow the message, the current peer
 * and three remembered callbacks: one for preview, one for recall and one for opening the peer.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrivo.shuiyue.data.DmMessage
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.SocialUser

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.DmChatMessageItem(items: List<Any?>, index: Int, scope: CoroutineScope, repo: SocialRepository, onOpenUser: (Long) -> Unit, peerId: Long, peerState: MutableState<SocialUser?>, previewUrlState: MutableState<String>) {
    // The cast throws if the item at index is not a DmMessage.
    val msg = items[index] as DmMessage
    val peer = peerState.value
    val onPreview = remember { DmChatPreviewUrlUpdater(previewUrlState) }
    // Keyed on msg so that a recall always targets this row's message.
    val onRecall = remember(scope, repo, msg) { DmChatRecallLauncher(scope, repo, msg) }
    val onOpenPeer = remember(onOpenUser, peerId) { DmChatOpenPeerAction(onOpenUser, peerId) }
    DmBubbleRow(msg, peer, onPreview, onRecall, onOpenPeer)
}
