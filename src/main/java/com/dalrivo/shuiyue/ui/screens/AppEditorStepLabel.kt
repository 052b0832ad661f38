/*
 * Shows a step number and its label as a small centered caption, colored as the active step when
 * the shared step state equals this caption's number.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

internal class AppEditorStepLabel(
    private val n: Int,
    private val label: String,
    private val stepState: MutableIntState
) {

    @Composable
    operator fun invoke() {
        // Reading stepState.intValue during composition ties this text to that state, so a step
        // change recolors it; with n = 2 it uses onPrimaryContainer only while the state holds 2.
        Text(
            text = "$n $label",
            modifier = Modifier.padding(vertical = 7.dp),
            color = if (stepState.intValue == n) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
