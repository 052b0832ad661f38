/*
 * Shows the preferences screen with the container's session. Its back action pops the stack, and
 * its music action pushes "music", so Back from the player returns here.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.PreferencesScreen

class PreferencesRoute(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
            PreferencesScreen(
                session = container.session,
                onBack = { nav.popBackStack() },
                onMusic = { nav.navigate("music") }
            )
    }
}
