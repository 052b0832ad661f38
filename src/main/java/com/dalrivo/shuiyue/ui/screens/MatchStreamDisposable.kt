/*
 * Compose disposal result that calls the repository's stopMatchStream once the effect leaves
 * composition.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.dalrivo.shuiyue.data.SocialRepository

/** 离开配对页：停止配对流 */
class MatchStreamDisposable(private val repo: SocialRepository) : DisposableEffectResult {
    override fun dispose() { repo.stopMatchStream() }
}
