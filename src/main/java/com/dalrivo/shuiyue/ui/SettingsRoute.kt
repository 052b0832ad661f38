/*
 * Builds the settings screen. The view model comes from the shared factory, and the theme and
 * font-scale values and their change callbacks pass through unchanged. Screen actions map to
 * navigation or a manual update check, which uses the dismissal flag, coroutine scope and update
 * state supplied by the caller.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.screens.SettingsScreen
import com.dalrivo.shuiyue.ui.vm.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 渲染"设置"路由；通过 factory 取 SettingsViewModel，把主题与字号回调透传到屏幕。
internal class SettingsRoute(
    private val factory: AppViewModelFactory,
    private val container: AppContainer,
    private val themeMode: String,
    private val fontScale: Float,
    private val onThemeModeChange: (String) -> Unit,
    private val onFontScaleChange: (Float) -> Unit,
    private val nav: NavHostController,
    private val updateDismissed: MutableState<Boolean>,
    private val updateScope: CoroutineScope,
    private val updateInfo: MutableState<VersionResponse?>,
) {
    @Composable
    operator fun invoke(self: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so it survives
        // recomposition while that owner lives.
        val vm = viewModel<SettingsViewModel>(factory = factory)
        // launchSingleTop avoids pushing a second admin entry when admin is already on top. The
        // update flag is cleared before launching, so an earlier dismissal does not carry over to
        // the new result.
        SettingsScreen(
            vm = vm,
            session = container.session,
            currentThemeMode = themeMode,
            currentFontScale = fontScale,
            onSetThemeMode = onThemeModeChange,
            onSetFontScale = onFontScaleChange,
            onOpenAdmin = { nav.navigate("admin") { launchSingleTop = true } },
            onCheckForUpdate = {
                updateDismissed.value = false
                updateScope.launch { checkForUpdate(container, updateInfo) }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
