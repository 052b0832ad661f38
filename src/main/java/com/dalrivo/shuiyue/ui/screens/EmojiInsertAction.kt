/*
 * Wraps an emoji tap as a no-argument callback. It appends the emoji for its code to the input
 * text and then closes the picker.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.ui.components.ChatEmoji

private class EmojiInsertAction(
    private val text: MutableState<String>,
    private val emojiOpen: MutableState<Boolean>,
    private val code: Int,
) : () -> Unit {
    override fun invoke() {
        text.value += ChatEmoji.char(code)
        emojiOpen.value = false
    }
}
