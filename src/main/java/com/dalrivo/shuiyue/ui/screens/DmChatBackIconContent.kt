/*
 * Wraps the given icon in an IconButton that calls onBack when tapped.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DmChatBackIconContent(onBack: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(onClick = onBack, content = icon)
}
