package com.dalrivo.shuiyue.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.screens.ChatListScreen
import com.dalrivo.shuiyue.ui.screens.CreateScreen
import com.dalrivo.shuiyue.ui.screens.ExploreScreen
import com.dalrivo.shuiyue.ui.screens.ProfileScreen
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel
import com.dalrivo.shuiyue.ui.vm.CreateViewModel
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel

/** 底部四个标签：探索、聊天记录、创作中心、我的。 */
private val mainTabs = listOf(
    "探索" to Icons.Outlined.Explore,
    "聊天" to Icons.Outlined.ChatBubbleOutline,
    "创作" to Icons.Outlined.EditNote,
    "我的" to Icons.Outlined.Person,
)

/**
 * 主界面：底部导航栏 + 当前标签的页面。标签下标由调用方持有（mainTab / onTabChange），
 * 离开主界面再回来时仍停在原标签。各页的 view model 挂在 main 这一栈项上。
 */
@Composable
fun MainScaffold(
    container: AppContainer,
    factory: AppViewModelFactory,
    onStartApp: (Long) -> Unit,
    onChat: (Long) -> Unit,
    onAgent: (Long) -> Unit,
    onNewAgent: () -> Unit,
    onRandom: () -> Unit,
    onLevel: () -> Unit,
    onFavorites: () -> Unit,
    onProfileInfo: () -> Unit,
    onInvite: () -> Unit,
    onWallet: () -> Unit,
    onCharacters: () -> Unit,
    onSettings: () -> Unit,
    onPreferences: () -> Unit,
    onChatRoom: () -> Unit,
    onSoon: (String) -> Unit,
    onLogout: () -> Unit,
    onOpenDrawer: () -> Unit,
    mainTab: Int,
    onTabChange: (Int) -> Unit,
    onFollowing: () -> Unit,
    onFollowers: () -> Unit,
    onDm: () -> Unit,
    onProfile: () -> Unit,
    onMatch: () -> Unit,
    onUser: (Long) -> Unit,
) {
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar {
                mainTabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = mainTab == index,
                        onClick = { onTabChange(index) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when (mainTab) {
                0 -> {
                    val vm: ExploreViewModel = viewModel(factory = factory)
                    ExploreScreen(vm, container.session, onStartApp, onUser, onRandom, onOpenDrawer)
                }
                1 -> {
                    val vm: ChatListViewModel = viewModel(factory = factory)
                    val agentsVm: AgentsViewModel = viewModel { AgentsViewModel(container.repo) }
                    ChatListScreen(vm, agentsVm, onChat, onAgent, onNewAgent, onOpenDrawer)
                }
                2 -> {
                    val vm: CreateViewModel = viewModel(factory = factory)
                    CreateScreen(vm, onChat, onOpenDrawer)
                }
                else -> {
                    val vm: ProfileViewModel = viewModel(factory = factory)
                    ProfileScreen(
                        vm, container.social,
                        onProfile = onProfile, onProfileInfo = onProfileInfo, onOpenApp = onStartApp,
                        onLevel = onLevel, onFavorites = onFavorites, onWallet = onWallet, onInvite = onInvite,
                        onCharacters = onCharacters, onSettings = onSettings, onPreferences = onPreferences,
                        onChatRoom = onChatRoom, onDm = onDm, onMatch = onMatch, onFollowing = onFollowing,
                        onFollowers = onFollowers, onRandom = onRandom, onSoon = onSoon, onLogout = onLogout,
                        onOpenDrawer = onOpenDrawer,
                    )
                }
            }
        }
    }
}
