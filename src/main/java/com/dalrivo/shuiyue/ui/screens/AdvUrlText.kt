/*
 * Shows the given URL string as small padded label text in the surface-variant colour. Invoking
 * the instance inside a composable draws it. The string is fixed when the instance is built.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.Text

internal class AdvUrlText(
    private val advUrl: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            advUrl,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
