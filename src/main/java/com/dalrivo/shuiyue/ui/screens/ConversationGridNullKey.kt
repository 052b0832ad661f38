/*
 * Returns null for any conversation, regardless of the argument passed.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Conversation

internal object ConversationGridNullKey : (Conversation) -> Nothing? {
    override fun invoke(p1: Conversation) = null
}
