// Stand-in: the Geetest captcha service is not rebuilt. This dialog only says the captcha is not
// available here and cancels; it never calls onSuccess, so no captcha ever passes.
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dalrivo.shuiyue.ui.components.Text
import kotlinx.serialization.json.JsonObject

@Suppress("UNUSED_PARAMETER")
@Composable
fun GeetestDialog(captchaId: String, onSuccess: (JsonObject) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("人机验证") },
        text = { Text("此版本不提供人机验证服务，无法完成验证。") },
    )
}
