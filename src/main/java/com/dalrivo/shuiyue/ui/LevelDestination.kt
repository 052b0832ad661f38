/*
 * Shows the level screen as a navigation destination. It passes the container's shared repository
 * and a back action that pops the stack, and uses no view model or route arguments.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.LevelScreen

internal class LevelDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        LevelScreen(
            repo = container.repo,
            onBack = { nav.popBackStack() },
        )
    }
}
