/*
 * Picks the label on an audio bubble's speech-to-text control from three shared states, which
 * transcribeAudio also writes.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun AudioBubbleSttLabel(
    sttBusy: MutableState<Boolean>,
    sttText: MutableState<String>,
    sttVisible: MutableState<Boolean>,
) {
    Text(
        when {
            // Busy is checked first, so the progress label shows even when older text is present
            // and visible.
            sttBusy.value -> "识别中…"
            // With no text yet, or with text hidden, the label offers to transcribe; otherwise it
            // offers to collapse the shown text.
            sttText.value.isBlank() || !sttVisible.value -> "转文字"
            else -> "收起"
        },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
