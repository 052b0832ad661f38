/*
 * Builds the admin console UI in Compose: a fixed page catalogue, an entry point that chooses
 * between login and console, the login form, the console shell with its drawer, and a loader
 * helper for pages. AdminRoot holds a single authed flag. The login screen sets it to true through
 * onSuccess, and the console sets it to false through onLogout, so that state alone switches
 * between the two screens. The console keeps the selected page id, drawer visibility and a refresh
 * counter, and passes a shared AdminCtx plus the counter to the page composable that matches the
 * id. AdminLoad restarts its loader whenever its key changes, so a page that keys it on the
 * counter reloads on each tap of the refresh button.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import kotlinx.coroutines.launch

/**
 * Ordered page catalogue used by both the drawer and the header. Each entry's first argument is
 * the id matched in AdminConsole's when block, so adding a page needs an entry here and a branch
 * there; an id with no branch falls through to EmptyBlock. The drawer prints a group heading
 * whenever the last argument differs from the previous entry's, so entries of one group must stay
 * adjacent or the heading repeats. The first entry is also the header fallback when the selected
 * id is not found.
 */
val ADMIN_PAGES: List<AdminPage> = listOf(
    AdminPage("overview", "运行概览", "今日数据与近 7 天走势", Icons.Outlined.Dashboard, "运营"),
    AdminPage("users", "用户管理", "账号、权限与状态", Icons.Outlined.People, "运营"),
    AdminPage("beta", "内测名单", "可以收到内测版本的账号", Icons.Outlined.Science, "运营"),
    AdminPage("shop", "商城与充值", "档位、月卡、礼包、积分流水", Icons.Outlined.Storefront, "运营"),
    AdminPage("pay", "支付与订单", "收款通道与订单流水", Icons.Outlined.Payments, "运营"),
    AdminPage("apps", "作品管理", "作品库与上架状态", Icons.Outlined.MenuBook, "内容"),
    AdminPage("models", "模型配置", "对话、图片、语音与翻译模型", Icons.Outlined.Memory, "内容"),
    AdminPage("conversations", "剧情会话", "全部对话与消息", Icons.Outlined.Forum, "内容"),
    AdminPage("chatrooms", "聊天室", "房间与成员消息", Icons.Outlined.Chat, "内容"),
    AdminPage("moderation", "审核中心", "AI 审核队列与用户举报", Icons.Outlined.Gavel, "内容"),
    AdminPage("releases", "版本发布", "渠道、安装包与强制更新", Icons.Outlined.SystemUpdate, "内容"),
    AdminPage("nodes", "节点线路", "客户端节点与探针地址", Icons.Outlined.Dns, "系统"),
    AdminPage("auth", "邮箱与验证", "SMTP、验证码与极验", Icons.Outlined.AlternateEmail, "系统"),
    AdminPage("settings", "站点设置", "品牌、注册与公告", Icons.Outlined.Tune, "系统"),
    AdminPage("logs", "审计日志", "管理员与用户操作记录", Icons.Outlined.ReceiptLong, "系统"),
    AdminPage("errors", "错误上报", "客户端崩溃与异常", Icons.Outlined.BugReport, "系统"),
)

/**
 * 管理后台入口。传入非空 [sessionToken] 时直接沿用该会话，否则按 [api] 的登录态决定显示登录页还是控制台。
 */
@Composable
fun AdminRoot(api: AdminApi, onExit: () -> Unit, sessionToken: String = "") {
    // Starts false on every fresh composition, so the login screen is composed first until the
    // effect below settles. Both child screens write it back through their callbacks.
    var authed by remember { mutableStateOf(false) }
    // Keyed on sessionToken, so the check reruns only when the caller passes a different token,
    // not on ordinary recomposition.
    LaunchedEffect(sessionToken) {
        try {
            // A non-blank token is stored and trusted as logged in without asking the server. A
            // blank token defers to api.isLoggedIn.
            if (sessionToken.isNotBlank()) {
                // Set before authed becomes true, so the api already holds this token by the time
                // the console composes.
                api.token = sessionToken
                authed = true
            } else {
                // Read once here. A later change to api.isLoggedIn is not observed; after this,
                // only the login and logout callbacks change authed.
                authed = api.isLoggedIn
            }
        } catch (e: Exception) {
            // An exception from the checks above leaves authed unchanged and is reported through
            // ErrorBus, with a fixed fallback text when the message is null.
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
    // A plain if/else swaps the whole screen, and each branch's remembered state is dropped when
    // it leaves composition. After a logout the login form therefore starts fresh, with only the
    // username refilled from api.adminName.
    if (!authed) {
        AdminLoginScreen(api, onExit, onSuccess = { authed = true })
    } else {
        AdminConsole(api, onExit, onLogout = { authed = false })
    }
}

/**
 * Login form that validates both fields locally, then calls api.login in a coroutine and reports
 * success through onSuccess or shows the exception message inline. busy prevents a second
 * submission while a call is running: it disables the click and swaps the label for a spinner
 * until the call finishes, whether it succeeds or fails.
 */
@Composable
private fun AdminLoginScreen(api: AdminApi, onBack: () -> Unit, onSuccess: () -> Unit) {
    // Prefilled from api.adminName when first composed. remember has no key, so later changes to
    // adminName do not refill the field.
    var username by remember { mutableStateOf(api.adminName) }
    var password by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // An empty string means no error; the message row below appears only when this is not blank.
    var error by remember { mutableStateOf("") }
    // The scope is tied to this composable, so a login still in flight is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Back leaves the admin area entirely through onBack; there is no inner state to pop first.
    BackHandler { onBack() }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(
                    MaterialTheme.colorScheme.background,
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
                    MaterialTheme.colorScheme.background,
                )
            )
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(64.dp).background(
                    Brush.linearGradient(
                        listOf(MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.tertiary)
                    ),
                    RoundedCornerShape(14.dp),
                ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(28.dp), tint = Color(0xFF0B1020))
            }
            Spacer(Modifier.height(16.dp))
            Text("管理控制台", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text("仅管理员账号可用", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(22.dp))
            Surface(
                Modifier.fillMaxWidth().borderCard(),
                shape = RoundedCornerShape(Radius.card),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        username, { username = it }, Modifier.fillMaxWidth(),
                        label = { Text("账号") },
                        leadingIcon = { Icon(Icons.Outlined.Person, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(Radius.control),
                    )
                    // The visibility toggle only changes the visual transformation; the stored
                    // password text is the same in both modes.
                    OutlinedTextField(
                        password, { password = it }, Modifier.fillMaxWidth(),
                        label = { Text("密码") },
                        leadingIcon = { Icon(Icons.Outlined.Lock, null) },
                        trailingIcon = {
                            IconButton(onClick = { showPw = !showPw }) {
                                Icon(if (showPw) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null)
                            }
                        },
                        visualTransformation = if (showPw) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(Radius.control),
                    )
                    if (error.isNotBlank()) {
                        Text(error, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error)
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = onBack) { Text("返回") }
                        Spacer(Modifier.weight(1f))
                        // Hand-built button: a clickable Box instead of a Button. The disabled
                        // look comes from the background swap, and clickable(enabled = !busy)
                        // turns off the click.
                        Box(
                            Modifier
                                .background(
                                    if (busy) MaterialTheme.colorScheme.surfaceVariant
                                    else MaterialTheme.colorScheme.primaryContainer,
                                    RoundedCornerShape(Radius.control),
                                )
                                .clickable(enabled = !busy) {
                                    // isBlank rejects fields holding only spaces before any
                                    // network call. For example, username "admin" with password "
                                    // " sets the error and returns without launching.
                                    if (username.isBlank() || password.isBlank()) {
                                        error = "请填写账号与密码"
                                        return@clickable
                                    }
                                    // Set before the coroutine starts, so the next recomposition
                                    // shows the spinner and disables the click. error is cleared
                                    // so an old message does not stay next to the spinner.
                                    busy = true
                                    error = ""
                                    scope.launch {
                                        try {
                                            // onSuccess runs only if login returns without
                                            // throwing. It flips AdminRoot's authed flag, which
                                            // removes this screen from composition.
                                            api.login(username, password)
                                            onSuccess()
                                        } catch (e: Exception) {
                                            // Shown inline under the fields; a null message falls
                                            // back to a fixed text.
                                            error = e.message ?: "登录失败"
                                        } finally {
                                            // finally resets busy on success, on failure and on
                                            // cancellation, so the button cannot stay disabled
                                            // after any of them.
                                            busy = false
                                        }
                                    }
                                }
                                .padding(horizontal = 22.dp, vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (busy) {
                                CircularProgressIndicator(
                                    Modifier.size(16.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("登录", color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Modifier.borderCard(): Modifier = this.then(
    Modifier.border(
        1.dp,
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
        RoundedCornerShape(Radius.card),
    )
)

/**
 * Console shell: a header that reflects the selected page, a content area composing that page, and
 * an overlay drawer that changes the selection or logs out. Back closes the drawer first and exits
 * only when it is already closed.
 */
@Composable
private fun AdminConsole(api: AdminApi, onExit: () -> Unit, onLogout: () -> Unit) {
    // Page id as a string. It starts as "overview" and only drawer rows write it, each with an id
    // taken from ADMIN_PAGES.
    var selected by remember { mutableStateOf("overview") }
    var drawer by remember { mutableStateOf(false) }
    // Passed to the shown page; each tap of the refresh button increments it, and only the change
    // in value matters, not the number itself.
    var refresh by remember { mutableIntStateOf(0) }
    // Used only to run the logout call from the drawer.
    val scope = rememberCoroutineScope()

    // Falling back to the first entry gives the header a page to show even if selected matches no
    // entry.
    val page = ADMIN_PAGES.firstOrNull { it.id == selected } ?: ADMIN_PAGES.first()
    // Remembered per api instance, so pages receive the same AdminCtx across recompositions and a
    // new api builds a new one. Its callback passes (msg, err) straight to ToastCenter.show.
    val ctx = remember(api) { AdminCtx(api) { msg, err -> ToastCenter.show(msg, err) } }

    // 抽屉打开时返回键先关闭抽屉
    BackHandler { if (drawer) drawer = false else onExit() }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(
                    MaterialTheme.colorScheme.background,
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
                    MaterialTheme.colorScheme.background,
                )
            )
        )
    ) {
        // Status bar padding is applied here and again on the drawer surface, because the drawer
        // is drawn over this column inside the same Box.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { drawer = true }) {
                    Icon(Icons.Outlined.Menu, null)
                }
                Box(
                    Modifier.size(34.dp).background(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f),
                        RoundedCornerShape(11.dp),
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        page.icon, null, Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(page.label, fontWeight = FontWeight.Bold, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium)
                    Text(page.desc, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                // 刷新
                IconButton(onClick = { refresh++ }) {
                    Icon(Icons.Outlined.Refresh, null)
                }
                IconButton(onClick = onExit) {
                    Icon(Icons.Outlined.Close, null)
                }
            }
            Box(Modifier.fillMaxSize()) {
                // Only the selected page is composed. Switching pages disposes the previous page
                // and its remembered state, so returning to it composes it anew. The current
                // refresh value goes to whichever page is shown.
                when (selected) {
                    "overview" -> AdminOverviewPage(ctx, refresh)
                    "users" -> AdminUsersPage(ctx, refresh)
                    "beta" -> AdminBetaPage(ctx, refresh)
                    "models" -> AdminModelsPage(ctx, refresh)
                    "apps" -> AdminAppsPage(ctx, refresh)
                    "pay" -> AdminPayPage(ctx, refresh)
                    "shop" -> AdminShopPage(ctx, refresh)
                    "conversations" -> AdminConversationsPage(ctx, refresh)
                    "logs" -> AdminLogsPage(ctx, refresh)
                    "errors" -> AdminErrorsPage(ctx, refresh)
                    "releases" -> AdminReleasesPage(ctx, refresh)
                    "chatrooms" -> AdminChatRoomsPage(ctx, refresh)
                    "moderation" -> AdminModerationPage(ctx, refresh)
                    "nodes" -> AdminNodesPage(ctx, refresh)
                    "auth" -> AdminAuthPage(ctx, refresh)
                    "settings" -> AdminSettingsPage(ctx, refresh)
                    else -> EmptyBlock("页面不存在")
                }
            }
        }
        // The drawer is an overlay in the same Box, not a navigation drawer component: a scrim
        // that closes on tap, then a 300dp surface. Order matters here, because the later child
        // draws above the scrim and receives taps first.
        if (drawer) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable { drawer = false }
            )
            Surface(
                Modifier.fillMaxHeight().width(300.dp).statusBarsPadding(),
                RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 18.dp, top = 18.dp, end = 4.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(40.dp).background(
                                Brush.linearGradient(
                                    listOf(MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.tertiary)
                                ),
                                RoundedCornerShape(14.dp),
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Avatar letter: the first character of adminName in upper case, or
                            // "A" when the name is blank. For example, "root" shows "R".
                            Text(
                                (api.adminName.ifBlank { "A" }).take(1).uppercase(),
                                color = Color(0xFF0B1020), fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(if (api.adminName.isBlank()) "管理员" else api.adminName,
                                fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(2.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Both chips are fixed text and do not depend on the logged-in
                                // account.
                                ChipView("超级管理员", Tone.ACCENT)
                                Spacer(Modifier.width(6.dp))
                                ChipView("管理控制台")
                            }
                        }
                        IconButton(onClick = { drawer = false }, modifier = Modifier.size(40.dp)) {
                            Icon(Icons.Outlined.Close, null)
                        }
                    }
                    AdminDivider()
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        // Group headings are derived while iterating. lastGroup starts empty, so
                        // the first entry always gets a heading, and a new heading appears each
                        // time the group changes. With the current list this gives three headings,
                        // one each for 运营, 内容 and 系统.
                        var lastGroup = ""
                        for (p in ADMIN_PAGES) {
                            if (p.group != lastGroup) {
                                lastGroup = p.group
                                Text(
                                    p.group,
                                    Modifier.padding(start = 12.dp, top = 12.dp, bottom = 4.dp),
                                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.8.sp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                                )
                            }
                            val sel = p.id == selected
                            // Tapping a row selects its page and closes the drawer; tapping the
                            // current page just closes the drawer.
                            Row(
                                Modifier.fillMaxWidth()
                                    .background(
                                        if (sel) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f)
                                        else Color.Transparent,
                                        RoundedCornerShape(12.dp),
                                    )
                                    .clickable { selected = p.id; drawer = false }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    p.icon, null, Modifier.size(18.dp),
                                    tint = if (sel) MaterialTheme.colorScheme.onPrimaryContainer
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.width(11.dp))
                                Text(
                                    p.label,
                                    color = if (sel) MaterialTheme.colorScheme.onPrimaryContainer
                                    else MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                    AdminDivider()
                    // The drawer closes immediately, then logout runs in the console scope.
                    // runCatching swallows any exception from api.logout, so onLogout runs whether
                    // the server call succeeds or throws, and the user lands back on the login
                    // screen.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                drawer = false
                                scope.launch {
                                    runCatching { api.logout() }
                                    onLogout()
                                }
                            }
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.Logout, null, Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.width(12.dp))
                        Text("退出管理登录", style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/** 触发一次加载并返回结果/错误/加载态。key 变化重新加载。 */
@Composable
fun <T> AdminLoad(
    key: Any,
    loader: suspend () -> T
): Triple<T?, String, Boolean> {
    // All three states are remembered with key, so a new key resets them to null, empty and true
    // in the same composition that sees the key. Callers therefore never get the previous key's
    // data paired with the new key.
    var data by remember(key) { mutableStateOf<T?>(null) }
    var error by remember(key) { mutableStateOf("") }
    var loading by remember(key) { mutableStateOf(true) }
    // Restarts when key changes, and is cancelled when the caller leaves composition.
    LaunchedEffect(key) {
        try {
            loading = true; error = ""
            // The effect runs once per key, so on failure data stays null and error takes the
            // message or a fallback. For example, key goes from 0 to 1, the state resets, the
            // loader throws with message "timeout", and the result becomes Triple(null, "timeout",
            // false).
            try { data = loader() } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally { loading = false }
        } catch (e: Exception) {
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
    // Returned as data, error text and loading flag. loading is already true on the first
    // composition, so callers show a loading state before the effect has started.
    return Triple(data, error, loading)
}
