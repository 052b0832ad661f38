/*
 * Renders the invite screen as a navigation destination, giving it the container's repository.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.screens.InviteScreen

class DalrivoRootInviteDestination(
    private val container: AppContainer, private val nav: NavHostController,
) {
    /**
     * The back callback pops one entry, returning to whichever screen opened the invite; the
     * back-stack entry itself is never read.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        InviteScreen(container.repo) { nav.popBackStack() }
    }
}
