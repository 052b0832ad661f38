/*
 * Icon button that flips a caller-owned show-password flag, so anything reading the same
 * MutableState recomposes on each tap.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 显隐密码切换按钮 */
@Composable
private fun PasswordToggle(showPw: MutableState<Boolean>) {
    IconButton(onClick = { showPw.value = !showPw.value }) {
        // Shows VisibilityOff while the password is visible and Visibility while it is hidden; the
        // null contentDescription means no label is announced.
        Icon(
            imageVector = if (showPw.value) Icons.Outlined.VisibilityOff
            else Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
