/*
 * Renders a back-arrow button whose click first calls cancelMatch with the scope, repository and
 * phase when the shared phase reads "waiting", then always calls onBack. The click handler is
 * remembered across recompositions, and the phase is checked only at click time.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

internal class BackIconButton(private val scope: CoroutineScope, private val repo: SocialRepository, private val onBack: () -> Unit, private val phase: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Phase is not a key. Being a MutableState, its value is read when the button is clicked,
        // so a remembered lambda still sees the latest phase.
        val onClick: () -> Unit = remember(scope, repo, onBack) {
            { handleBack(onBack, phase, scope, repo) }
        }
        IconButton(onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }

    companion object {
        private fun handleBack(onBack: () -> Unit, phase: MutableState<String>, scope: CoroutineScope, repo: SocialRepository) {
            // Leaving while still waiting for a partner cancels the pending match first.
            if (phase.value == "waiting") {
                cancelMatch(scope, repo, phase)
            }
            onBack()
        }
    }
}
