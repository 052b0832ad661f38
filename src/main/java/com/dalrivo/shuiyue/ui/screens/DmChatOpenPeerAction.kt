/*
 * Binds peerId into a no-argument callback that calls onOpenUser with it.
 */
package com.dalrivo.shuiyue.ui.screens

internal class DmChatOpenPeerAction(private val onOpenUser: (Long) -> Unit, private val peerId: Long) : () -> Unit {
    override fun invoke() = onOpenUser(peerId)
}
