/*
 * Holds every argument for one chatScreenContent40 call: a Message, names, avatars, display
 * settings and ten callbacks. Implementing Function2<Composer, Int, Unit> lets that call be rerun
 * given just a Composer and an Int.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composer

import com.dalrivo.shuiyue.data.Message

internal class ChatScreenLambda40(
    val message: Message,
    val userName: String,
    val characterName: String,
    val userAvatar: String,
    val characterAvatar: String,
    val isStreaming: Boolean,
    val isLast: Boolean,
    val fontScale: Float,
    val onEdit: (String) -> Unit,
    val onCopy: () -> Unit,
    val onDelete: () -> Unit,
    val onRegenerate: () -> Unit,
    val onContinue: () -> Unit,
    val onSpeak: () -> Unit,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onBranch: () -> Unit,
    val onRollback: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : kotlin.jvm.functions.Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, flags: Int): kotlin.Unit {
        // Arguments are positional, so field order must match chatScreenContent40's parameters.
        // changed, changed1 and defaults are forwarded as stored, while composer and flags come
        // from the caller.
        return chatScreenContent40(
            message, userName, characterName, userAvatar, characterAvatar, isStreaming, isLast, fontScale,
            onEdit, onCopy, onDelete, onRegenerate, onContinue, onSpeak, onPrevious, onNext, onBranch, onRollback,
            changed, changed1, defaults, composer, flags
        )
    }
}
