/*
 * Composes one row of the match message list. It takes the message at the given index and the
 * current peer, and passes both to MatchBubbleRow with two callbacks: one stores an image URL in
 * the shared preview state, the other launches a recall of this message.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.MatchMessage
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

internal class MatchItemContent(private val items: List<MatchMessage>, private val coroutineScope: CoroutineScope, private val repo: SocialRepository, private val peerState: MutableState<MatchPeer?>, private val previewUrlState: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message: MatchMessage = items[index]
        val peer: MatchPeer? = peerState.value
        val setPreviewUrl: (String) -> Unit = remember { PreviewUrlSetter(previewUrlState) }
        // Keyed on the message, so a different message at this index gets its own recall action
        // instead of reusing the old one.
        val recallMessage: () -> Unit = remember(coroutineScope, repo, message) {
            RecallAction(coroutineScope, repo, message)
        }
        MatchBubbleRow(message, peer, setPreviewUrl, recallMessage)
    }
}
