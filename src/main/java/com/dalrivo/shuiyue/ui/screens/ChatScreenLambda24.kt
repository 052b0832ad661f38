/*
 * Stores a fixed set of arguments and implements Function2<Composer, Int, Unit>, so the same
 * chatScreenContent24 call can be run again with only a Composer and an Int supplied.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composer

internal class ChatScreenLambda24(
    val title: String,
    val subtitle: String,
    val timestamp: Long?,
    val items: List<*>,
    val description: String,
    val avatarUrl: String,
    val backgroundUrl: String,
    val userName: String,
    val characterName: String,
    val onBack: () -> Unit,
    val onSelect: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onConfirm: (String, String) -> Unit,
    val changed: Int,
    val defaults: Int
) : kotlin.jvm.functions.Function2<Composer, Int, kotlin.Unit> {
    override fun invoke(composer: Composer, flags: Int): kotlin.Unit {
        // Fields go in constructor order, with composer and flags appended last; changed and
        // defaults pass through as stored.
        return chatScreenContent24(
            title, subtitle, timestamp, items, description, avatarUrl, backgroundUrl, userName, characterName,
            onBack, onSelect, onDismiss, onConfirm, changed, defaults, composer, flags
        )
    }
}
