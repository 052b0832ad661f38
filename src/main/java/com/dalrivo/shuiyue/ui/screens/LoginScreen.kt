/*
 * Renders the login and registration screen: it owns all form state, draws a decorative
 * background, and hands the state holders to LoginScreenContent inside a card. Field values use
 * rememberSaveable so they survive recreation, while flags such as password visibility, the gender
 * menu, the countdown, the pending captcha callback and the dialog switches use remember and
 * reset. A LaunchedEffect keyed on sendLeft drives a one-second countdown. After the main layout,
 * overlays appear according to state: the password reset dialog, the captcha gate, the ban appeal
 * dialog while vm.banInfo is non-null, and the security-question dialog while vm.needSecurity is
 * true. onLoggedIn is reached from the reset dialog's onDone, from the security verification
 * callback, and from whatever LoginScreenContent does with it.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.appLogoRes
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

@Composable
fun LoginScreen(vm: AuthViewModel, onLoggedIn: () -> Unit) {
    // Typed form values are saved state, so rotation or recreation keeps what the user entered.
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // Identity defaults to "male" until the user picks another value from the gender menu.
    val identity = rememberSaveable { mutableStateOf("male") }
    // Plain remember means the password is hidden again after recreation.
    val showPw = remember { mutableStateOf(false) }
    val displayName = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val inviteCode = rememberSaveable { mutableStateOf("") }
    val genderMenu = remember { mutableStateOf(false) }
    // Seconds left before another verification code can be sent; 0 means no countdown is running.
    // It is not saveable, so recreation resets it to 0.
    val sendLeft = remember { mutableIntStateOf(0) }
    // Holds a callback that takes a JsonObject, or null when nothing is waiting. It is kept with
    // remember because a lambda cannot go into saved state.
    val pendingCaptcha = remember { mutableStateOf<((kotlinx.serialization.json.JsonObject) -> Unit)?>(null) }
    val showGeetest = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    // Passed down so the form can move or clear focus from keyboard actions.
    val focus = LocalFocusManager.current

    // 发送验证码倒计时，每秒递减一次
    LaunchedEffect(sendLeft.intValue) {
        // The effect is keyed on the counter, so each decrement cancels this run and starts a new
        // one. This gives one tick per launch: 60 becomes 59 after a second, the effect
        // relaunches, and so on until it reaches 0 and stops.
        try {
            if (sendLeft.intValue > 0) {
                delay(1000)
                sendLeft.intValue -= 1
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition ends the
            // coroutine normally instead of being reported as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure is surfaced through ErrorBus, using the exception message or a
            // fixed fallback text.
            ErrorBus.show(e.message ?: "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
        }
    }

    // 渐变背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                androidx.compose.ui.graphics.Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.colorScheme.background,
                    )
                )
            )
    ) {
        // 背景装饰层：同心环 + 淡粉弧
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The rings are centred at 78% of the width and 12% of the height, near the top-right
            // corner.
            val cx = size.width * 0.78f; val cy = size.height * 0.12f
            // Radii come from minDimension, so the rings scale with the shorter side. The arc
            // below uses an oval starting 20% left of the screen and 62% down. Its 190°–310° sweep
            // traces the oval's upper edge, placing it in the lower part of the screen.
            val s1 = size.minDimension * 0.52f; val s2 = size.minDimension * 0.72f
            // 同心圆
            drawCircle(color = Color(0xFFC9B6FF).copy(alpha = 0.14f), radius = s1, center = androidx.compose.ui.geometry.Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx()))
            // The second ring shares the same centre with a larger radius and a different tint.
            drawCircle(color = Color(0xFF8FC8FF).copy(alpha = 0.12f), radius = s2, center = androidx.compose.ui.geometry.Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx()))
            // 淡粉弧线（底部）
            drawArc(
                color = Color(0xFFF2B6D0).copy(alpha = 0.12f),
                startAngle = 190f, sweepAngle = 120f, useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(-size.width * 0.20f, size.height * 0.62f),
                size = androidx.compose.ui.geometry.Size(size.width * 1.10f, size.height * 0.60f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx())
            )
        }

        // verticalScroll comes before imePadding, so the scrollable content is inset above the
        // keyboard. In register mode the padding, spacers and logo shrink to make room for the
        // longer form.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = if (vm.registerMode) 12.dp else 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // This spacer and the logo size and corner radius below all switch on vm.registerMode.
            Spacer(Modifier.height(if (vm.registerMode) 6.dp else 20.dp))
            // App 图标
            Image(
                painter = painterResource(appLogoRes()),
                contentDescription = null,
                modifier = Modifier
                    .size(if (vm.registerMode) 64.dp else 96.dp)
                    .clip(RoundedCornerShape(if (vm.registerMode) 18.dp else 24.dp)),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(if (vm.registerMode) 12.dp else 22.dp))

            // 卡片包裹表单，近不透明底色
            val cardShape = RoundedCornerShape(18.dp)
            // A 94%-opaque surface lets the background rings show faintly through the card.
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = cardShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                tonalElevation = 2.dp,
                shadowElevation = 8.dp
            ) {

            // The MutableState holders themselves are passed, not their values, so the content
            // reads and writes the same state this screen watches. For example, setting sendLeft
            // starts the countdown effect above, and setting showReset opens the reset dialog
            // below.
            AppCard(modifier = Modifier.fillMaxWidth()) {
                // 表单主体：登录 / 注册两个标签页
                LoginScreenContent(vm, username, password, displayName, inviteCode, email, focus, identity, code, onLoggedIn, showPw, genderMenu, sendLeft, pendingCaptcha, showGeetest, showReset)
            }
            }

            Spacer(Modifier.height(16.dp))
            // 底部法务声明
            Text(
                text = "\u767B\u5F55\u5373\u8868\u793A\u540C\u610F\u9075\u5B88\u5E73\u53F0\u4F7F\u7528\u89C4\u8303",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.70f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // 找回密码对话框
    if (showReset.value) {
        // onDone closes the dialog before calling onLoggedIn, so a completed reset ends in the
        // logged-in flow.
        PasswordResetDialog(vm = vm, onDismiss = { showReset.value = false }, onDone = { showReset.value = false; onLoggedIn() })
    }

    // 极验验证对话框：通过后执行挂起的回调
    CaptchaGate(vm, showGeetest, pendingCaptcha)

    // 封号申诉弹窗：登录返回封号信息时展示
    val ban = vm.banInfo
    // Reading vm.banInfo into a local val lets it be passed as non-null. The dialog stays up until
    // the view model's ban info turns null.
    if (ban != null) {
        BanAppealDialog(vm = vm, banInfo = ban, onClose = { vm.clearBan() })
    }

    // 安全问题二次验证：回答正确才完成登录
    if (vm.needSecurity) {
        // Remembered inside the if, the answer is dropped when needSecurity turns false and starts
        // empty next time. Cancel also clears it explicitly.
        var secAnswer by remember { mutableStateOf("") }
        // The empty dismiss handler keeps outside taps and back presses from closing the dialog.
        // Confirm is enabled only while not loading and the answer is non-blank, and it passes
        // onLoggedIn as the success callback to verifySecurity.
        AlertDialog(
            onDismissRequest = { /* 不允许点外部关闭，只能通过按钮退出 */ },
            confirmButton = {
                TextButton(
                    onClick = { vm.verifySecurity(secAnswer) { onLoggedIn() } },
                    enabled = !vm.loading && secAnswer.isNotBlank()
                ) { Text("\u9A8C\u8BC1") }
            },
            dismissButton = {
                TextButton(onClick = { secAnswer = ""; vm.cancelSecurity() }) { Text("\u53D6\u6D88") }
            },
            title = { Text("\u8D26\u53F7\u5B89\u5168\u9A8C\u8BC1") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("\u4E3A\u4FDD\u969C\u8D26\u53F7\u5B89\u5168\uFF0C\u8BF7\u56DE\u7B54\u4E0B\u9762\u7684\u95EE\u9898", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // The question shown comes straight from vm.securityQuestion.
                    Text(vm.securityQuestion, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = secAnswer,
                        onValueChange = { secAnswer = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("\u5B89\u5168\u95EE\u9898\u7B54\u6848") },
                        singleLine = true
                    )
                    // vm.error is repeated inside the dialog because the dialog covers the
                    // screen's own error display.
                    if (vm.error.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(vm.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        )
    }
}
