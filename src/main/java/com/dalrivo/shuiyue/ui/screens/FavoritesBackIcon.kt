/*
 * Back button drawn as a bold text arrow at 18sp instead of a vector icon; a tap calls onBack
 * unchanged.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun FavoritesBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Text("←", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
}
