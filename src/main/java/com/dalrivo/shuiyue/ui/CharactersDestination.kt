/*
 * Shows the characters screen as a navigation destination, with a view model built by the shared
 * factory and a back action that pops the stack.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.ui.screens.CharactersScreen
import com.dalrivo.shuiyue.ui.vm.CharactersViewModel

internal class CharactersDestination(
    private val factory: AppViewModelFactory,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The view model comes from the current ViewModelStoreOwner, so recomposition reuses the
        // same instance instead of asking the factory again.
        val vm: CharactersViewModel = viewModel(factory = factory)
        CharactersScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
