/*
 * Wraps a Material 3 Switch as a composable lambda bound to gtEnabled. It reads the state through
 * adminAuthPageGtEnabled and writes each toggle through setAdminAuthPageGtEnabled.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AdminAuthPageGtSwitch(
    private val gtEnabled: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Switch(
            checked = adminAuthPageGtEnabled(gtEnabled),
            onCheckedChange = remember { { setAdminAuthPageGtEnabled(gtEnabled, it) } },
        )
    }
}
