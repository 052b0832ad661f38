/*
 * Builds the app's screen ViewModels, passing each the repository, session store and node manager
 * that the factory holds. The lifecycle provider calls create with a requested class, which is
 * matched against a fixed list of types. Types that need a per-screen id are built by separate
 * methods instead.
 */
package com.dalrivo.shuiyue.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.vm.AppDetailViewModel
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import com.dalrivo.shuiyue.ui.vm.CharactersViewModel
import com.dalrivo.shuiyue.ui.vm.ChatListViewModel
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel
import com.dalrivo.shuiyue.ui.vm.ChatViewModel
import com.dalrivo.shuiyue.ui.vm.CreateViewModel
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel
import com.dalrivo.shuiyue.ui.vm.ProfileViewModel
import com.dalrivo.shuiyue.ui.vm.SettingsViewModel
import com.dalrivo.shuiyue.ui.vm.ShopViewModel

class AppViewModelFactory(
    private val repo: Repository,
    private val session: SessionStore,
    private val nodeManager: NodeManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The first branch whose type can be assigned to the requested class wins, so order
        // matters: asking for the base ViewModel class matches the first check and returns an
        // AuthViewModel.
        return when {
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> AuthViewModel(repo, session, nodeManager)
            modelClass.isAssignableFrom(ExploreViewModel::class.java) -> ExploreViewModel(repo, session)
            modelClass.isAssignableFrom(ChatListViewModel::class.java) -> ChatListViewModel(repo)
            modelClass.isAssignableFrom(ChatRoomViewModel::class.java) -> ChatRoomViewModel(repo, session)
            modelClass.isAssignableFrom(CreateViewModel::class.java) -> CreateViewModel(repo)
            modelClass.isAssignableFrom(ProfileViewModel::class.java) -> ProfileViewModel(repo, session)
            modelClass.isAssignableFrom(ShopViewModel::class.java) -> ShopViewModel(repo)
            modelClass.isAssignableFrom(CharactersViewModel::class.java) -> CharactersViewModel(repo)
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(repo, session, nodeManager)
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        } as T
    }

    /**
     * Not reachable through create, since it needs a conversation id. The cast to T is unchecked,
     * so a wrong T fails only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> createChat(conversationId: Long): T =
        ChatViewModel(repo, conversationId) as T

    /**
     * Works like createChat, but keyed by app id.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> createAppDetail(appId: Long): T =
        AppDetailViewModel(repo, appId) as T
}
