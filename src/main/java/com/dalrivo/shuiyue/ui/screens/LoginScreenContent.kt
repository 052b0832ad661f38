/*
 * Draws the login and registration form as one Compose screen whose state is all held by the
 * caller. Each field value and each menu or dialog flag arrives as a MutableState and is read and
 * written here. AuthViewModel supplies the mode, loading, sending and error flags and runs the
 * requests. A two-tab switch flips model.registerMode, which picks the field set shown; account
 * and password state is shared by both sets, so typed text survives a tab change. The main button
 * sends login or register with the current values, while the code and forgot-password buttons go
 * through runWithCaptcha or set caller-owned flags.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.vm.AuthViewModel

import kotlinx.serialization.json.JsonObject

/**
 * The function creates no state of its own: every MutableState must be remembered by the caller or
 * it resets on recomposition. The order of parameters does not matter to the body, which reads
 * them by name. showCaptcha and pendingCaptchaAction are only written here, through the lambdas
 * handed to runWithCaptcha, and showReset is only set to true, so reading and clearing those flags
 * is the caller's job.
 */
@Composable
internal fun LoginScreenContent(
    model: AuthViewModel,
    account: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    regInvite: MutableState<String>,
    regEmail: MutableState<String>,
    focus: FocusManager,
    gender: MutableState<String>,
    regCode: MutableState<String>,
    onLoggedIn: () -> Unit,
    showPassword: MutableState<Boolean>,
    genderMenu: MutableState<Boolean>,
    regSeconds: MutableIntState,
    pendingCaptchaAction: MutableState<((JsonObject) -> Unit)?>,
    showCaptcha: MutableState<Boolean>,
    showReset: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each pair maps a value of registerMode to its tab label, false to login and true to
            // register. weight(1f) on both Surfaces splits the row width evenly, and the selected
            // tab gets the surface colour and a 1dp shadow.
            listOf(false to "登录", true to "注册").forEach { (registerTab, label) ->
                val selected = model.registerMode == registerTab
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // toggleMode is called only when the tapped tab differs from the
                            // current mode, so tapping the active tab does not flip it back. The
                            // error is cleared on either tap so a message from one mode does not
                            // carry over.
                            if (model.registerMode != registerTab) model.toggleMode()
                            model.clearError()
                        },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
                    shadowElevation = if (selected) 1.dp else 0.dp,
                ) {
                    Box(
                        modifier = Modifier.padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Login mode shows only account and password. The account label here accepts an email as
        // well, while the register branch reuses the same account state for a plain account name.
        if (!model.registerMode) {
            OutlinedTextField(
                value = account.value,
                onValueChange = { account.value = it; model.clearError() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("账号或邮箱") },
                placeholder = { Text("字母数字组合，长度不变") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; model.clearError() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                placeholder = { Text("输入密码") },
                visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityIcon(showPassword) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
            )
        } else {
            OutlinedTextField(
                value = account.value,
                onValueChange = { account.value = it; model.clearError() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("账号") },
                placeholder = { Text("字母数字组合") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(10.dp))
            // Unlike most fields, editing the nickname or picking a gender does not call
            // clearError, so an existing error banner stays until another field changes or the
            // form is submitted.
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称（可空，空白则自动命名）") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // The Box holds both the clickable Surface and the DropdownMenu, so the menu is
            // anchored to this field and appears 6dp below it when genderMenu is true.
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clickable { genderMenu.value = true },
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "性别（可空）",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Known codes are shown as their labels. Any other non-blank value is
                            // shown as it is, and a blank value shows the "not set" label, so
                            // gender "" displays that label and "x" displays "x".
                            Text(
                                when (gender.value) {
                                    "male" -> "男"
                                    "female" -> "女"
                                    "other" -> "其他"
                                    else -> gender.value.ifBlank { "不设置" }
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        Text("⌄", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                    }
                }
                DropdownMenu(
                    expanded = genderMenu.value,
                    onDismissRequest = { genderMenu.value = false },
                    modifier = Modifier.width(300.dp),
                    offset = DpOffset(0.dp, 6.dp),
                    shape = RoundedCornerShape(14.dp),
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp,
                    shadowElevation = 18.dp,
                ) {
                    // Local helper for one menu row: it prefixes a check mark when value equals
                    // the current gender, and on click stores value and closes the menu. The empty
                    // string stands for "not set", which is what register receives in that case.
                    @Composable
                    fun item(value: String, label: String) {
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(if (gender.value == value) "✓ $label" else label)
                                }
                            },
                            onClick = {
                                gender.value = value
                                genderMenu.value = false
                            },
                        )
                    }
                    item("", "不设置")
                    item("male", "男")
                    item("female", "女")
                    item("other", "其他")
                }
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; model.clearError() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                placeholder = { Text("建议设置复杂密码") },
                visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityIcon(showPassword) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // The order of the steps matters. Uppercasing first means lower-case input is kept,
            // filtering then drops anything not a letter or digit, and take(12) counts only the
            // kept characters. Example: "ab-12 cd" becomes "AB-12 CD", then "AB12CD".
            OutlinedTextField(
                value = regInvite.value,
                onValueChange = { regInvite.value = it.uppercase().filter(Char::isLetterOrDigit).take(12); model.clearError() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邀请码来自其他用户") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
            )
            // The email and code fields are hidden when mail is disabled, but register still
            // receives regEmail.value and regCode.value, which then hold whatever was typed
            // before, or their initial values.
            if (model.authConfig.mailEnabled) {
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = regEmail.value,
                    onValueChange = { regEmail.value = it; model.clearError() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("邮箱") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = regCode.value,
                        onValueChange = { raw -> regCode.value = raw.filter(Char::isDigit).take(6); model.clearError() },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // runWithCaptcha gets setters for pendingCaptchaAction and showCaptcha plus
                    // the action to run. The action receives a captcha JsonObject and passes it to
                    // sendEmailCode with purpose "register". The trailing lambda sets regSeconds
                    // to 60. Nothing in this function lowers it, and the button stays disabled
                    // until it is back at 0. The button is also disabled while a send is running
                    // or the email is blank.
                    TextButton(
                        onClick = {
                            runWithCaptcha(model, { pendingCaptchaAction.value = it }, { showCaptcha.value = it }) { captcha ->
                                model.sendEmailCode(regEmail.value, "register", captcha) { regSeconds.intValue = 60 }
                            }
                        },
                        enabled = !model.sendingCode && regSeconds.intValue == 0 && regEmail.value.isNotBlank(),
                    ) {
                        // sendingCode is checked first, so the "sending" label wins over the
                        // countdown. Otherwise a positive count shows as seconds, for example 42
                        // gives "42s", and 0 gives the send label.
                        Text(
                            when {
                                model.sendingCode -> "发送中"
                                regSeconds.intValue > 0 -> "${regSeconds.intValue}s"
                                else -> "发送验证码"
                            },
                        )
                    }
                }
            }
        }
        // The banner shows whenever model.error is non-blank. Because most field edits call
        // clearError, it disappears as soon as the user types.
        if (model.error.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(model.error)
        }
        Spacer(Modifier.height(16.dp))
        // Focus is cleared first so no field keeps focus while the request runs. onLoggedIn is
        // handed to the model as onSuccess rather than called here, and the button is disabled
        // while model.loading is true, so it cannot start a second request during one in progress.
        Button(
            onClick = {
                focus.clearFocus()
                if (model.registerMode) {
                    // No captcha is passed from this screen, in either register or login.
                    model.register(
                        account.value,
                        password.value,
                        nickname.value,
                        regEmail.value,
                        gender.value,
                        regCode.value,
                        regInvite.value,
                        captcha = null,
                        onSuccess = onLoggedIn,
                    )
                } else {
                    model.login(account.value, password.value, captcha = null, onSuccess = onLoggedIn)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !model.loading,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary),
        ) { Text(if (model.loading) "处理中..." else if (model.registerMode) "创建账号" else "进入水月") }
        // Forgot password is offered only in login mode with mail enabled. Tapping it just sets
        // showReset and clears the error; the reset UI itself is driven by the caller's flag.
        if (!model.registerMode && model.authConfig.mailEnabled) {
            Spacer(Modifier.height(4.dp))
            TextButton(
                onClick = {
                    showReset.value = true; model.clearError()
                },
                modifier = Modifier.align(
                    Alignment.End
                ),
            ) { Text("忘记密码") }
        }
    }
}
