/*
 * Renders an IconButton that runs onBack on tap, its content taken from a shared
 * ComposableSingletons lambda.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MusicPlayerNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = ComposableSingletons.MusicPlayerScreenKt.lambda2)
}
