/*
 * Wraps the placeholder screen as a navigation destination whose back action pops the stack.
 */
package com.dalrivo.shuiyue.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.ui.screens.SoonScreen

// Placeholder destination; the screen title comes from the URL-encoded "title" route argument.
class DalrivoRootSoonDestination(
    private val nav: NavHostController,
) {
    /**
     * When the bundle or the "title" argument is missing, a fixed literal goes through Uri.decode
     * instead and becomes the title.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val title = Uri.decode(entry.arguments?.getString("title") ?: "\u529f\u80fd")
        SoonScreen(title) { nav.popBackStack() }
    }
}
