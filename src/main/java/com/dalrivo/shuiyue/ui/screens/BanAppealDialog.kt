/*
 * Shows the ban returned by login and collects an appeal through AuthViewModel. The typed reason
 * lives only in this dialog, while whether the appeal is done, the submitting flag and the error
 * come from the view model. A non-blank vm.appealMessage switches the dialog from the form to the
 * server's receipt.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.str
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import kotlinx.serialization.json.JsonObject

// 封号提示 + 申诉：banInfo 为登录返回的封禁信息（message / reason / appealTicket）。
// 提交成功后显示服务端回执，只剩关闭按钮。
@Composable
fun BanAppealDialog(vm: AuthViewModel, banInfo: JsonObject, onClose: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    // Derived on every recomposition, so the dialog swaps to the receipt as soon as the view model
    // sets appealMessage.
    val done = vm.appealMessage.isNotBlank()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(banInfo.str("message").ifBlank { "账号已被封禁" }) },
        text = {
            Column {
                // The reason line and its spacer appear only when the ban carries a non-blank
                // reason.
                banInfo.str("reason").takeIf { it.isNotBlank() }?.let {
                    Text("封禁原因：$it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                }
                // After submission the text field is replaced by the receipt. Editing the field
                // also clears any old error through clearError.
                if (done) Text(vm.appealMessage)
                else OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it; vm.clearError() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("申诉理由") },
                    minLines = 3,
                )
                // Errors show in both states, below either the field or the receipt.
                if (vm.error.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(vm.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        confirmButton = {
            if (done) TextButton(onClick = onClose) { Text("关闭") }
            else TextButton(onClick = { vm.submitAppeal(reason, emptyList()) }, enabled = !vm.appealSubmitting && reason.isNotBlank()) {
                // The button above is disabled while a submission runs and while the reason is
                // blank, which blocks both double and empty appeals. The label shows the same
                // submitting flag.
                Text(if (vm.appealSubmitting) "提交中…" else "提交申诉")
            }
        },
        dismissButton = { if (!done) TextButton(onClick = onClose) { Text("取消") } },
    )
}
