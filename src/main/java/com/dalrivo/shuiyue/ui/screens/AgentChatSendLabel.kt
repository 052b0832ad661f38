/*
 * Draws the send button's text in a colour that shows whether sending is possible, reading both
 * states so the label recomposes when either changes.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

/** Send button label: dimmed while the input is blank or a message is being sent. */
@Composable
internal fun AgentChatSendLabel(
    input: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    val ls = MaterialTheme.typography.labelLarge
    // Blank covers empty and whitespace-only input, so "  " still dims the label; only non-blank
    // input with sending false gives onPrimary.
    val color = if (input.value.isBlank() || sending.value)
        MaterialTheme.colorScheme.onSurfaceVariant
    else
        MaterialTheme.colorScheme.onPrimary
    // Text comes from the app's own components package; the padding sets the space around the
    // label inside the button.
    Text(
        text = "发送",
        style = ls,
        color = color,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
    )
}
