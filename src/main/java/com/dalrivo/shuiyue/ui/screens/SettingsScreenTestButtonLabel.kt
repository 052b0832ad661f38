/*
 * Shows the node-test button's text, switching to an in-progress label while vm.testingNodes is
 * true.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.SettingsViewModel

@Composable
internal fun RowScope.SettingsScreenTestButtonLabel(vm: SettingsViewModel) {
    Text(if (vm.testingNodes) "测速中…" else "测试全部线路")
}
