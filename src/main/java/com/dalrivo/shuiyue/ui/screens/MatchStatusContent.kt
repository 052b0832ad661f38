/*
 * Renders the random-match status column: a fixed title and, only while phase is "chat" and a peer
 * is set, one subtitle line. Every value is read from MutableState, so the column recomposes
 * whenever the stream loop or screen writes these states.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.MatchPeer
import com.dalrivo.shuiyue.ui.components.Text

/** 状态列 */
internal class MatchStatusContent(
    private val phase: MutableState<String>,
    private val peer: MutableState<MatchPeer?>,
    private val typingHint: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column {
            Text("随机匹配", style = MaterialTheme.typography.titleMedium)
            if (phase.value == "chat" && peer.value != null) {
                val p = peer.value!!
                // The typing notice replaces the peer details rather than adding to them;
                // otherwise the gender label and UID go on two lines.
                val sub = if (typingHint.value) "对方正在输入…" else "${p.genderLabel}\nUID ${p.uid}"
                // The colour switches on the same flag as the text, so the typing notice uses
                // primary.
                Text(sub, style = MaterialTheme.typography.labelSmall, color = if (typingHint.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
