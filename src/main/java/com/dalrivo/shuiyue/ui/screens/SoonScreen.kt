/*
 * Shows a placeholder page for a feature that is not open yet. A back arrow and the title sit on
 * top, and an empty-state message is centred in the space below.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.Text

/** 尚未开放的功能：标题 + 敬请期待。 */
@Composable
fun SoonScreen(title: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // Inside the column, fillMaxSize takes the height left under the title row, so the message
        // is centred in that space.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The title is built into the message, so each placeholder names its own feature.
            EmptyState("$title 即将开放", "敬请期待")
        }
    }
}
