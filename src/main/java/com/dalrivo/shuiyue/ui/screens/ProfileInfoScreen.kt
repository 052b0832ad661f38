package com.dalrivo.shuiyue.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.User
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import kotlinx.coroutines.launch

private val GENDERS = listOf("secret" to "保密", "male" to "男", "female" to "女", "other" to "其他")

/** 个人资料：头像（选图上传）、昵称与性别、邮箱、安全问题、修改 / 找回密码、钱包入口与退出登录。 */
@Composable
fun ProfileInfoScreen(
    repo: Repository,
    session: SessionStore,
    vm: AuthViewModel,
    onBack: () -> Unit,
    onOpenWallet: () -> Unit,
    onLogout: () -> Unit,
) {
    val user = remember { mutableStateOf(session.user.value) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val dialog = remember { mutableStateOf<PfDialog?>(null) }
    val profileDialog = remember { mutableStateOf(false) }
    val passwordDialog = remember { mutableStateOf(false) }
    val resetDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { pickAvatar(context, it, busy, repo, user, message) } }
    }
    LaunchedEffect(Unit) { runCatching { repo.me() }.getOrNull()?.let { user.value = it } }

    val u = user.value
    Column(Modifier.fillMaxSize()) {
        ProfileTopBar("个人资料", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().clickable(enabled = !busy.value) { picker.launch("image/*") }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(u?.nickname?.ifBlank { u.username }.orEmpty(), u?.avatarColor ?: "#6d8cff", 64.dp,
                    u?.avatarUrl?.takeIf { it.isNotBlank() }?.let { repo.imageUrl(it) }, u?.avatarPending ?: false)
                Spacer(Modifier.width(14.dp))
                Text(if (busy.value) "处理中…" else "更换头像", color = MaterialTheme.colorScheme.primary)
            }
            if (message.value.isNotBlank()) Text(message.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary)
            InfoRow("昵称", u?.nickname.orEmpty()) { profileDialog.value = true }
            InfoRow("性别", GENDERS.firstOrNull { it.first == u?.gender }?.second ?: "未设置") { profileDialog.value = true }
            InfoRow("UID", u?.uid.orEmpty()) {}
            InfoRow("邮箱", u?.email?.ifBlank { "未绑定" } ?: "") { dialog.value = PfDialog.EMAIL }
            InfoRow("安全问题", if (u?.securityEnabled == true) "已开启" else "未开启") { dialog.value = PfDialog.SECURITY }
            InfoRow("修改密码", "") { passwordDialog.value = true }
            InfoRow("忘记密码", "通过绑定邮箱重置") { resetDialog.value = true }
            InfoRow("钱包", "") { onOpenWallet() }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (profileDialog.value) {
        val nickname = remember { mutableStateOf(u?.nickname.orEmpty()) }
        val gender = remember { mutableStateOf(u?.gender ?: "secret") }
        AlertDialog(
            onDismissRequest = { profileDialog.value = false },
            title = { Text("编辑资料") },
            text = {
                Column {
                    OutlinedTextField(nickname.value, { nickname.value = it }, Modifier.fillMaxWidth(), label = { Text("新昵称") }, singleLine = true)
                    Row { GENDERS.forEach { (code, label) -> FilterChip(gender.value == code, { gender.value = code }, { Text(label) }, Modifier.padding(end = 6.dp)) } }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    runEdit(scope, busy, message, "资料已保存") {
                        user.value = repo.updateProfile(nickname = nickname.value.trim(), gender = gender.value)
                        profileDialog.value = false
                    }
                }) { ProfileDialogSaveText(busy.value) }
            },
            dismissButton = { TextButton(onClick = { profileDialog.value = false }) { Text("取消") } },
        )
    }

    when (dialog.value) {
        PfDialog.EMAIL -> {
            val email = remember { mutableStateOf(u?.email.orEmpty()) }
            AlertDialog(
                onDismissRequest = { dialog.value = null },
                title = { Text("绑定邮箱") },
                text = { OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("新邮箱") }, singleLine = true) },
                confirmButton = {
                    TextButton(enabled = !busy.value, onClick = {
                        runEdit(scope, busy, message, "邮箱已更新") {
                            user.value = repo.updateProfile(email = email.value.trim())
                            dialog.value = null
                        }
                    }) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("取消") } },
            )
        }
        PfDialog.SECURITY -> {
            val inputQ = remember { mutableStateOf(u?.securityQuestion.orEmpty()) }
            val inputA = remember { mutableStateOf("") }
            val secEnabled = remember { mutableStateOf(u?.securityEnabled ?: false) }
            AlertDialog(
                onDismissRequest = { dialog.value = null },
                title = { Text("安全问题") },
                text = {
                    Column {
                        OutlinedTextField(inputQ.value, { inputQ.value = it }, Modifier.fillMaxWidth(), label = { Text("问题") }, singleLine = true)
                        OutlinedTextField(inputA.value, { inputA.value = it }, Modifier.fillMaxWidth(), label = { Text("答案") }, singleLine = true)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("登录时验证", Modifier.weight(1f))
                            Switch(secEnabled.value, { secEnabled.value = it })
                        }
                    }
                },
                confirmButton = {
                    TextButton(enabled = !busy.value, onClick = {
                        scope.launch { saveSecurityQuestion(busy, repo, inputQ, inputA, user, secEnabled, message, dialog) }
                    }) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("取消") } },
            )
        }
        null -> {}
    }

    if (passwordDialog.value) {
        val old = remember { mutableStateOf("") }
        val new = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { passwordDialog.value = false },
            title = { Text("修改密码") },
            text = {
                Column {
                    OutlinedTextField(old.value, { old.value = it }, Modifier.fillMaxWidth(), label = { Text("原密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(new.value, { new.value = it }, Modifier.fillMaxWidth(), label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    runEdit(scope, busy, message, "密码已修改") {
                        repo.changePassword(old.value, new.value)
                        passwordDialog.value = false
                    }
                }) { PasswordDialogConfirmText(busy.value) }
            },
            dismissButton = { TextButton(onClick = { passwordDialog.value = false }) { Text("取消") } },
        )
    }

    if (resetDialog.value) {
        Dialog(onDismissRequest = { resetDialog.value = false }) {
            PasswordResetDialogContent(vm, email = u?.email.orEmpty(), locked = true, onDismiss = { resetDialog.value = false }) {
                resetDialog.value = false
                message.value = "密码已重置"
            }
        }
    }
}

/** Runs one account edit: busy while it runs, [done] as the message on success, the server's message on failure. */
private fun runEdit(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, done: String, edit: suspend () -> Unit) {
    busy.value = true
    scope.launch {
        try {
            edit()
            message.value = done
        } catch (e: Exception) {
            message.value = e.message ?: "保存失败"
        }
        busy.value = false
    }
}

internal suspend fun submitSecurityQuestion(repo: Repository, inputQ: MutableState<String>, inputA: MutableState<String>): User? =
    repo.updateProfile(securityQuestion = inputQ.value.trim(), securityAnswer = inputA.value.trim())

internal suspend fun submitSecurityToggle(repo: Repository, secEnabled: MutableState<Boolean>): User? =
    repo.updateProfile(securityEnabled = secEnabled.value)

@Composable
private fun InfoRow(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
