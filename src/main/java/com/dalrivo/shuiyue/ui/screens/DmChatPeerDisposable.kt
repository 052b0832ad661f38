/*
 * A dispose result that resets AppVisibility.activeDmPeer to 0, but only while it still equals
 * peerId, so another peer's value is left untouched.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dalrivo.shuiyue.data.AppVisibility

internal class DmChatPeerDisposable(private val peerId: Long) : DisposableEffectResult {
    override fun dispose() { if (AppVisibility.activeDmPeer == peerId) AppVisibility.activeDmPeer = 0 }
}
