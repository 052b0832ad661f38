/*
 * Builds the version and update-check settings rows; tapping the version row does nothing unless
 * isAdmin is true, in which case it calls onOpenAdmin.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.ui.vm.SettingsViewModel

@Composable
internal fun SettingsScreenUpdateRows(
    isAdmin: Boolean,
    onOpenAdmin: () -> Unit,
    vm: SettingsViewModel,
    onCheckUpdate: () -> Unit,
) {
    SettingsRow(
        Icons.Outlined.SystemUpdate,
        "当前版本",
        "4.6.9（357）",
    ) { if (isAdmin) onOpenAdmin() }
    // Taps while vm.checking is true are ignored, so a second update check can't start from this
    // row.
    SettingsRow(
        Icons.Outlined.Refresh,
        "检查更新",
        if (vm.checking) "正在检查…" else "当前版本 4.6.9",
    ) { if (!vm.checking) onCheckUpdate() }
}
