package com.dalrivo.shuiyue

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Snackbar
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.VersionResponse
import com.dalrivo.shuiyue.ui.AppDetailDestination
import com.dalrivo.shuiyue.ui.AppViewModelFactory
import com.dalrivo.shuiyue.ui.DalrivoRootLoginDestination
import com.dalrivo.shuiyue.ui.DalrivoRootSoonDestination
import com.dalrivo.shuiyue.ui.FavoritesDestination
import com.dalrivo.shuiyue.ui.MainScaffoldRoute
import com.dalrivo.shuiyue.ui.MusicPlayerRoute
import com.dalrivo.shuiyue.ui.PreferencesRoute
import com.dalrivo.shuiyue.ui.SettingsRoute
import com.dalrivo.shuiyue.ui.RandomDestinationContent
import com.dalrivo.shuiyue.ui.ChatDestinationContent
import com.dalrivo.shuiyue.ui.ChatStartDestination
import com.dalrivo.shuiyue.ui.FollowListRoute
import com.dalrivo.shuiyue.ui.ProfileInfoDestination
import com.dalrivo.shuiyue.ui.ProfileRoute
import com.dalrivo.shuiyue.ui.CharactersDestination
import com.dalrivo.shuiyue.ui.DalrivoRootInviteDestination
import com.dalrivo.shuiyue.ui.DalrivoRootWalletDestination
import com.dalrivo.shuiyue.ui.LevelDestination
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The root of the app's screens: one NavHost over every route, the global drawer, and the
 * toast and error overlays.
 */
@Composable
fun MainContent(container: AppContainer, activity: MainActivity, themeMode: MutableState<String>, fontScale: MutableFloatState) {
    val nav = rememberNavController()
    val factory = remember(container) { AppViewModelFactory(container.repo, container.session, container.nodes) }
    // Activity-wide, so both logout paths run through the same model.
    val profileVmGlobal: ProfileViewModel = viewModel(factory = factory)
    val currentUserState = container.session.user.collectAsState()
    val mainTabState = rememberSaveable { mutableIntStateOf(0) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val openGlobalDrawer: () -> Unit = { scope.launch { drawerState.open() } }
    val start = remember { if (container.session.token.isNotBlank()) "main" else "login" }
    // A DM notification's tap (NotifyCenter) opens the inbox.
    LaunchedEffect(Unit) { if (start == "main" && activity.intent?.getStringExtra("open_page") == "dm") { activity.intent.removeExtra("open_page"); nav.navigate("dm") } }
    // The update check's result and whether its dialog was dismissed in this run.
    val updateInfo = remember { mutableStateOf<VersionResponse?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet {
                NavigationDrawerItem(label = { Text("聊天室") }, selected = false, onClick = {
                    scope.launch { drawerState.close() }
                    nav.navigate("chatroom") { launchSingleTop = true }
                })
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            NavHost(nav, startDestination = start) {
                composable("login", content = DalrivoRootLoginDestination(factory, nav).content)
                composable("main") { entry ->
                    with(MainScaffoldRoute(container, factory, nav, profileVmGlobal, openGlobalDrawer, mainTabState, currentUserState)) { Content(entry) }
                }
                composable("random") { entry -> with(RandomDestinationContent(container, nav)) { Content(entry) } }
                composable("app/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    AppDetailDestination(nav, container)(this, entry)
                }
                composable("favorites") { entry -> FavoritesDestination(container, nav)(this, entry) }
                composable("soon/{title}", content = DalrivoRootSoonDestination(nav).content)
                composable("startapp/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    ChatStartDestination(container, nav)(this, entry)
                }
                composable("chat/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    with(ChatDestinationContent(nav, container)) { Content(entry) }
                }
                // profiles and follow lists
                composable("user/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    ProfileRoute(container, nav, currentUserState)(this, entry)
                }
                composable("follows/{id}/{kind}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    FollowListRoute(container, nav)(this, entry)
                }
                composable("profileinfo") { entry -> ProfileInfoDestination(factory, container, nav, profileVmGlobal)(this, entry) }
                // random match
                composable("match") { entry -> com.dalrivo.shuiyue.ui.MatchDestination(container, nav)(this, entry) }
                // chat rooms
                composable("chatroom") { entry -> com.dalrivo.shuiyue.ui.ChatRoomDestination(factory, openGlobalDrawer, nav)(this, entry) }
                // direct messages
                composable("dm") { entry -> com.dalrivo.shuiyue.ui.DmListRoute(container, nav)(this, entry) }
                composable("dm/{id}/{name}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry -> com.dalrivo.shuiyue.ui.DmChatRoute(container, nav)(this, entry) }
                // the admin console
                composable("admin") { entry -> com.dalrivo.shuiyue.ui.AdminRoute(container, nav)(this, entry) }
                // AI agents: agent/new before agent/{id}
                composable("agent/new") { entry -> com.dalrivo.shuiyue.ui.AgentCreateRoute(container, nav)(this, entry) }
                composable("agent/{id}") { entry -> com.dalrivo.shuiyue.ui.AgentChatRoute(container, nav, currentUserState)(this, entry) }
                // character cards
                composable("characters") { entry -> CharactersDestination(factory, nav)(this, entry) }
                // wallet, level and invite
                composable("wallet", content = DalrivoRootWalletDestination(factory, nav).content)
                composable("level") { entry -> LevelDestination(container, nav)(this, entry) }
                composable("invite", content = DalrivoRootInviteDestination(container, nav).content)
                // settings, preferences and music
                composable("settings") { entry ->
                    val onTheme: (String) -> Unit = { themeMode.value = it; container.session.themeMode = it }
                    val onFont: (Float) -> Unit = { fontScale.floatValue = it; container.session.fontScale = it }
                    SettingsRoute(factory, container, themeMode.value, fontScale.floatValue, onTheme, onFont, nav, updateDismissed, scope, updateInfo)(this, entry)
                }
                composable("preferences") { entry -> with(PreferencesRoute(container, nav)) { Content(entry) } }
                composable("music") { entry -> with(MusicPlayerRoute(container, nav)) { Content(entry) } }
            }
            // the update check at start, and its dialog
            LaunchedEffect(Unit) { com.dalrivo.shuiyue.ui.CheckVersionTask(container, updateInfo).run() }
            // At start the server's lines are stored (a failed fetch keeps the stored ones), then 自动选择最优线路 tests them:
            // a quick pick by latency, then a silent switch to a clearly faster line.
            LaunchedEffect(Unit) {
                runCatching { container.repo.refreshNodes() }
                if (container.session.autoSelectNode) container.nodes.run { quickMatch(); silentRefresh() }
            }
            com.dalrivo.shuiyue.ui.UpdateDialog(container, updateInfo, updateDismissed, scope)
            Overlays(Modifier.align(Alignment.BottomCenter))
        }
    }
}


/** The messages nothing else shows: [ToastCenter]'s toast and [ErrorBus]'s error. */
@Composable
private fun Overlays(modifier: Modifier) {
    val toast = ToastCenter.current
    val error = ErrorBus.message
    Box(modifier.fillMaxWidth().safeDrawingPadding().padding(16.dp)) {
        if (error.isNotBlank()) {
            Snackbar(
                action = { TextButton(onClick = { ErrorBus.clear() }) { Text("知道了") } },
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) { Text(error) }
        } else if (toast != null) {
            LaunchedEffect(toast.id) {
                delay(2500)
                if (ToastCenter.current?.id == toast.id) ToastCenter.clear()
            }
            Snackbar(
                containerColor = if (toast.error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
                contentColor = if (toast.error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
            ) { Text(toast.text) }
        }
    }
}
