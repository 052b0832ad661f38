/*
 * Shows the favorites screen as a navigation destination. It hands the screen the container's
 * shared repository directly rather than a view model, and routes back and app-open actions
 * through the nav controller.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.FavoritesScreen

internal class FavoritesDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        FavoritesScreen(
            repo = container.repo,
            onBack = { nav.popBackStack() },
            onOpenApp = { appId -> nav.navigate("app/$appId") },
        )
    }
}
