package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 密码框尾部的显示 / 隐藏切换。
@Composable
fun PasswordVisibilityIcon(showPassword: MutableState<Boolean>) {
    TextButton(onClick = { showPassword.value = !showPassword.value }) {
        Text(if (showPassword.value) "隐藏" else "显示")
    }
}
