/*
 * Looks up the conversation at a grid index and passes it, with the span scope, to the given span
 * function, returning its GridItemSpan unchanged.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dalrivo.shuiyue.data.Conversation

internal class ConversationGridSpan(
    private val span: (LazyGridItemSpanScope, Conversation) -> GridItemSpan,
    private val items: List<Conversation>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int) = span(p1, items[p2])
}
