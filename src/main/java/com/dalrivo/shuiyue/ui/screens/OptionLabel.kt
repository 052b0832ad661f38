/*
 * Draws one selectable option as padded small label text, tinted by whether it is the chosen one.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun OptionLabel(selected: Boolean, option: String) {
        // The selected option takes the theme's primary color and the rest take onSurfaceVariant,
        // so only the chosen one stands out.
        val color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        // The padding widens the text's touch and visual area without a separate container.
        Text(text = option, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = color, style = MaterialTheme.typography.labelMedium)
}
