/*
 * Hosts the wallet screen as a navigation destination, backed by a ShopViewModel from the app
 * factory.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrivo.shuiyue.ui.screens.WalletScreen
import com.dalrivo.shuiyue.ui.vm.ShopViewModel

class DalrivoRootWalletDestination(
    private val factory: AppViewModelFactory, private val nav: NavHostController,
) {
    /**
     * viewModel() scopes the instance to this back-stack entry, so recompositions reuse it until
     * the back callback pops the entry.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val vm: ShopViewModel = viewModel(factory = factory)
        WalletScreen(vm) { nav.popBackStack() }
    }
}
