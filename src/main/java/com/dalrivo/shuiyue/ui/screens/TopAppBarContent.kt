/*
 * Builds the create screen's top bar, with a back button, a title and the create action. The form
 * fields stay in MutableState objects owned by the caller and are passed through unchanged, so the
 * action reads their current values at click time.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.Agent
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel

/**
 * 顶栏：返回按钮 + 标题。
 * 右侧「创建」按钮调用 vm.create，成功后 onCreated，
 * 失败弹 toast（vm.error）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopAppBarContent(onBack: () -> Unit, vm: AgentsViewModel, onCreated: (Agent) -> Unit, name: MutableState<String>, avatarUrl: MutableState<String>, persona: MutableState<String>, userCall: MutableState<String>, gender: MutableState<String>, greeting: MutableState<String>) {
            // The container uses the background color, so the bar matches the screen behind it.
            TopAppBar(title = { Text(text = "创建 Agent") }, navigationIcon = { NavigationIconContent(onBack) }, actions = {
                TopAppBarActionsContent(vm, onCreated, name, avatarUrl, persona, userCall, gender, greeting)
    }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
}
