/*
 * A dispose result that calls repo.stopDmStream when its effect leaves composition.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dalrivo.shuiyue.data.SocialRepository

internal class DmChatStreamDisposable(private val repo: SocialRepository) : DisposableEffectResult {
    override fun dispose() { repo.stopDmStream() }
}
