/*
 * Builds the password-reset dialog, a form that takes an email, a six-digit emailed code and a new
 * password, and asks AuthViewModel to send the code and then reset the password.
 * PasswordResetDialogContent keeps every form value in remembered state holders and passes them
 * down to the form. The send button goes through runWithCaptcha. That call either runs the send
 * action at once with an empty JsonObject, or stores it and raises the captcha flag, after which
 * CaptchaGate runs it on a passed captcha. A successful send starts a 60-second countdown that
 * blocks resending.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.vm.AuthViewModel

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

@Composable
internal fun PasswordResetDialogContent(
    vm: AuthViewModel,
    email: String,
    locked: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // Keyed on email, so a new email argument re-creates this holder and resets the field to that
    // value; the holders below are not keyed and keep their contents.
    val emailInput = remember(email) { mutableStateOf(email) }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val seconds = remember { mutableIntStateOf(0) }
    // Holds the send action while the captcha dialog is open; null means no send is waiting.
    val pendingCaptchaAction = remember { mutableStateOf<((JsonObject) -> Unit)?>(null) }
    val showCaptcha = remember { mutableStateOf(false) }
    // The value returned by PasswordResetSurface is invoked at once; it gets the same showCaptcha
    // and pendingCaptchaAction holders that CaptchaGate reads below.
    PasswordResetSurface(locked, email, vm, emailInput, code, seconds, pendingCaptchaAction, showCaptcha, newPassword, onDismiss, onSuccess)()
    // The captcha gate of the send button: a passed captcha runs the held action.
    CaptchaGate(vm, showCaptcha, pendingCaptchaAction)
}

/** The form inside [PasswordResetSurface]; the state holders belong to [PasswordResetDialogContent]. */
@Composable
internal fun ResetDialogContent(
    locked: Boolean,
    email: String,
    vm: AuthViewModel,
    emailInputState: MutableState<String>,
    codeState: MutableState<String>,
    secondsState: MutableIntState,
    pendingCaptchaState: MutableState<((JsonObject) -> Unit)?>,
    showCaptchaState: MutableState<Boolean>,
    newPasswordState: MutableState<String>,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    var emailInput by emailInputState
    var code by codeState
    var newPassword by newPasswordState
    var seconds by secondsState
    var pendingCaptchaAction by pendingCaptchaState
    var showCaptcha by showCaptchaState
    // The effect is keyed on seconds, so each decrement relaunches it: 60 waits a second and
    // becomes 59, which relaunches, and so on until 0, where it does nothing. Setting seconds
    // during the delay cancels the running effect and starts a new one.
    LaunchedEffect(seconds) {
        if (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }

    Column(Modifier.padding(22.dp)) {
        Text("重置密码", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(if (locked) "通过账号绑定的邮箱验证身份" else "验证注册邮箱后设置新密码", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        // When locked, the field is read-only and onValueChange ignores input, so emailInput stays
        // the passed-in email.
        OutlinedTextField(emailInput, { if (!locked) { emailInput = it; vm.clearError() } }, Modifier.fillMaxWidth(), readOnly = locked, label = { Text(if (locked) "绑定邮箱" else "注册邮箱") }, placeholder = if (locked) null else { { Text("name@example.com") } }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, shape = RoundedCornerShape(14.dp))
        // With locked set and a blank email, emailInput is blank too, so both the send and reset
        // buttons stay disabled while this warning shows.
        if (locked && email.isBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("当前账号还没有绑定邮箱，请先在个人中心绑定邮箱后再重置密码。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keeps only digits and at most six of them; pasting "12-34 567" yields "123456".
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6); vm.clearError() }, Modifier.weight(1f), label = { Text("验证码") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(14.dp))
            Spacer(Modifier.width(8.dp))
            // Sending is allowed only while no send is running, the countdown is at 0 and the
            // email is not blank. emailInput is read through its state when the action runs, which
            // after a captcha is when that dialog succeeds. A successful send sets seconds to 60,
            // which starts the countdown effect above.
            TextButton(onClick = { runWithCaptcha(vm, { pendingCaptchaAction = it }, { showCaptcha = it }) { captcha -> vm.sendEmailCode(emailInput, "reset", captcha) { seconds = 60 } } }, enabled = !vm.sendingCode && seconds == 0 && emailInput.isNotBlank()) { Text(if (vm.sendingCode) "发送中…" else if (seconds > 0) "${seconds}s" else "发送") }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(newPassword, { newPassword = it; vm.clearError() }, Modifier.fillMaxWidth(), label = { Text("新密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp))
        // Any edit to a field calls clearError, so the banner disappears as soon as the user
        // types.
        if (vm.error.isNotBlank()) { Spacer(Modifier.height(12.dp)); ErrorBanner(vm.error) }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onDismiss) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Enabled only while not loading and with a non-blank email; the code and password are
            // passed as typed, and onSuccess is handed to resetPassword.
            Button(onClick = { vm.resetPassword(emailInput, code, newPassword, onSuccess) }, enabled = !vm.loading && emailInput.isNotBlank(), shape = RoundedCornerShape(14.dp)) { Text(if (vm.loading) "处理中…" else "重置并登录") }
        }
    }
}

/** While [show] is set, the captcha dialog: a passed captcha runs the action [runWithCaptcha] held, a dismiss drops it. */
@Composable
internal fun CaptchaGate(vm: AuthViewModel, show: MutableState<Boolean>, pending: MutableState<((JsonObject) -> Unit)?>) {
    // With the flag off nothing is composed, so the captcha dialog exists only while a send is
    // waiting.
    if (!show.value) return
    GeetestDialog(
        captchaId = vm.authConfig.geetestCaptchaId,
        onSuccess = { captcha ->
            show.value = false
            val callback = pending.value
            pending.value = null
            callback?.invoke(captcha)
        },
        onDismiss = {
            show.value = false
            pending.value = null
        }
    )
}

// Runs the action at once, or keeps it pending until a captcha token is available.
internal fun runWithCaptcha(
    vm: AuthViewModel,
    setPending: ((JsonObject) -> Unit) -> Unit,
    showCaptcha: (Boolean) -> Unit,
    action: (JsonObject) -> Unit
) {
    // geetestEnabled alone picks the path; clearError runs before either branch, so a stale error
    // is gone before the send starts.
    val captchaRequired = vm.authConfig.geetestEnabled
    vm.clearError()
    if (captchaRequired) {
        setPending(action)
        showCaptcha(true)
    } else {
        // With the captcha off the action receives an empty JsonObject instead of a captcha
        // result.
        action(JsonObject(emptyMap()))
    }
}
