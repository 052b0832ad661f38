package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.ui.vm.AuthViewModel

// 登录页的找回密码：还不知道账号，邮箱由用户填写（不锁定）。
@Composable
fun PasswordResetDialog(vm: AuthViewModel, onDismiss: () -> Unit, onDone: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        PasswordResetDialogContent(vm, email = "", locked = false, onDismiss = onDismiss, onSuccess = onDone)
    }
}
