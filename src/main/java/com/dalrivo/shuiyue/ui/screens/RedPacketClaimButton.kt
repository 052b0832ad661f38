/*
 * Shows the claim button for a red packet, with its enabled state, label and color taken from the
 * packet's claimed flag and claim counts. A tap passes the packet id to onClaim.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.ChatRedPacket
import com.dalrivo.shuiyue.ui.components.Text

@Composable
internal fun RedPacketClaimButton(packet: ChatRedPacket, onClaim: (Int) -> Unit) {
    TextButton(
        onClick = { onClaim(packet.id) },
        enabled = !packet.claimed && packet.claimedCount < packet.count,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(
            text = when {
                // Claimed is checked first, so a claimed packet that is also used up still shows
                // the claimed label.
                packet.claimed -> "已领取"
                packet.claimedCount >= packet.count -> "已领完"
                else -> "领取"
            },
            color = if (packet.claimed || packet.claimedCount >= packet.count) Color(0xFF9A7A6E) else Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
