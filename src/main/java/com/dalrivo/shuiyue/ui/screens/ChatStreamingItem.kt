/*
 * Renders the reply that is still streaming. invoke reads segments, reasoning, options and raw
 * text from the view model's streaming state and passes them to StreamingItem with the peer's
 * name, avatar and the chat font scale.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dalrivo.shuiyue.ui.vm.ChatViewModel

// List item showing the reply that is still being streamed.
internal class ChatStreamingItem(
    private val vm: ChatViewModel,
    private val showNarration: Boolean,
    private val lineSpacing: Float
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope
    ) {
        val segments = vm.streaming.segments
        val reasoning = vm.streaming.reasoning
        val options = vm.streaming.options
        val raw = vm.streaming.raw
        // Remembered per view model, so option picks during streaming use the same handler without
        // creating a new lambda on each recomposition.
        val onPick: (String) -> Unit = remember(vm) { { label: String -> vm.pickOption(label) } }
        StreamingItem(
            segments,
            reasoning,
            options,
            raw,
            showNarration,
            lineSpacing,
            onPick,
            vm.peerName(),
            vm.peerAvatar(),
            vm.repo.session.chatFontScale
        )
    }
}
