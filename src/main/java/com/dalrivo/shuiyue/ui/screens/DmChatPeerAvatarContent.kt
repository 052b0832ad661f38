/*
 * Shows the peer's avatar icon as a button that calls onOpenUser with peerId when tapped.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.DmChatPeerAvatarContent(onOpenUser: (Long) -> Unit, peerId: Long, icon: @Composable () -> Unit) {
    // Remembered per onOpenUser and peerId, so recompositions reuse the same callback.
    val onOpenPeer = remember(onOpenUser, peerId) { DmChatOpenPeerAction(onOpenUser, peerId) }
    IconButton(onClick = onOpenPeer, content = icon)
}
