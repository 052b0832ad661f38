/*
 * Shows the match screen, giving it the container's social dependency, a back callback that pops
 * the stack and a callback that opens the user route for an id.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.MatchScreen

internal class MatchDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        MatchScreen(
            container.social,
            { nav.popBackStack() },
            { id: Long -> nav.navigate("user/$id") },
        )
    }
}
