/*
 * Shows the music player screen for its navigation entry, passes it the container's session, and
 * pops the back stack when the screen asks to go back.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.MusicPlayerScreen

class MusicPlayerRoute(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
            MusicPlayerScreen(
                session = container.session,
                onBack = { nav.popBackStack() }
            )
    }
}
