/*
 * Captures the message list, CG list, names, avatars, streaming state, font scale and onView
 * callback, and replays them into chatScreenContent48 when invoked with a Composer and an Int.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composer

internal class ChatScreenLambda48(
    val messages: List<*>,
    val userName: String,
    val cgs: List<*>,
    val characterName: String,
    val isStreaming: Boolean,
    val fontScale: Float,
    val onView: (String) -> Unit,
    val userAvatar: String,
    val characterAvatar: String,
    val changed: Int,
    val defaults: Int
) : kotlin.jvm.functions.Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, flags: Int): kotlin.Unit {
        // composer and flags are the only values not fixed at construction.
        return chatScreenContent48(
            messages, userName, cgs, characterName, isStreaming, fontScale, onView, userAvatar, characterAvatar,
            changed, defaults, composer, flags
        )
    }
}
