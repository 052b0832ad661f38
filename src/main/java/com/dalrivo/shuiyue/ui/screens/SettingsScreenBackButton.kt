/*
 * Draws a back-arrow icon button that just forwards taps to the caller's onBack callback.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored icon flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }
}
