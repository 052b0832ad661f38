/*
 * Builds a callback that adds an @nick mention to the shared input text.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableState

fun mentionNickAction(text: MutableState<String>): (String) -> Unit {
    return { nick ->
        val current = text.value
        val mention = "@$nick "
        // Whitespace-only input is dropped, while "hi" with nick bob becomes "hi @bob ".
        val next = if (current.isBlank()) mention else "$current $mention"
        text.value = next
    }
}
