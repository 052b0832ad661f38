/*
 * Three admin pages, for nodes, mail and captcha, and site settings, each load a JSON resource
 * from the admin API in a LaunchedEffect. The effect is keyed on the caller's refresh value and a
 * local tick counter, so changing either reloads the page. A failed load replaces the page with an
 * error block whose retry increments tick. The nodes page opens its add, edit and delete sheets
 * from nullable state holders. The other two pages copy server fields into remembered states and
 * build a JSON payload from them when the save button is pressed, with a saving flag blocking
 * repeat presses.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The system pages of the console: nodes, mail and captcha, site settings.

// ━━━━━━━━━━ 节点线路 ━━━━━━━━━━
@Composable
fun AdminNodesPage(ctx: AdminCtx, refresh: Int) {
    // Incrementing this counter restarts the loading effect. Retry does it, and the save and
    // delete helpers are handed it as well.
    val tick = remember { mutableIntStateOf(0) }
    val nodes = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val deleting = remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // A rerun cancels any load still in flight before starting the new one.
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        // CancellationException is rethrown so that a cancelled load is not shown as an error. For
        // any other exception its message becomes the error. An exception with no message leaves
        // the error blank, so the previous list stays on screen.
        try { nodes.value = ctx.api.get("/api/admin/nodes").list("nodes") } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message.orEmpty() }
    }
    // The early return also hides any open sheet while the error shows.
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Box(Modifier.fillMaxSize()) {
    // The list and the sheets share a Box so that the sheets draw over the list.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminNodesSectionItem(nodes, creating)(this) }
        item { nodesHint() }
        val list = nodes.value
        // The placeholder also shows before the first load finishes, because nodes starts empty.
        if (list.isEmpty()) item { emptyNodes() }
        // Rows are keyed by the numeric id so they keep their identity across reloads. LazyColumn
        // throws if two nodes share an id.
        items(list.size, key = { num(list[it], "id") }) { i -> AdminNodesItem(list, i, editing, deleting) }
    }
    // The node is read into a local once, so the form title, the fields and the save lambda all
    // use the same node.
    val node = editing.value
    // One sheet serves both cases. If creating is true and node is null, the sheet adds a node; if
    // node is set, it edits that node. close clears both, which hides the sheet either way.
    if (creating.value || node != null) {
        val close = { creating.value = false; editing.value = null }
        // Fields are seeded from the node being edited. For a new node the enabled switch starts
        // on.
        FormSheet(if (node == null) "添加节点" else "编辑节点", listOf(
            FieldSpec("name", "名称", value = str(node, "name"), required = true),
            FieldSpec("url", "地址", value = str(node, "url"), placeholder = "https://", required = true),
            FieldSpec("sort", "排序", FieldKind.NUMBER, value = num(node, "sort").toString()),
            FieldSpec("enabled", "启用", FieldKind.SWITCH, bool = node == null || flag(node, "enabled")),
        ), onClose = close) { b ->
            scope.launch { saveAdmin(ctx, FormValues(b), "已保存", tick, close) { saveAdminNode(node, ctx, it) } }
        }
    }
    // While a node is marked for deletion the confirm sheet shows. Dismissing it clears the mark,
    // and confirming passes tick so the list reloads.
    deleting.value?.let { d ->
        ConfirmSheet("删除节点", "确定删除「${str(d, "name")}」？", onDismiss = { deleting.value = null }) {
            scope.launch { runAdminDelete(ctx, { deleteAdminNode(ctx, d) }, "已删除", tick) { deleting.value = null } }
        }
    }
    }
}

// ━━━━━━━━━━ 邮箱与验证 ━━━━━━━━━━
internal fun adminAuthPageMailEnabled(s: MutableState<Boolean>) = s.value
/**
 * Each helper only reads or writes the value of the state holder it is given. The captcha-key-set
 * and test-address states have only getters, and saving has only a setter.
 */
internal fun setAdminAuthPageMailEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun adminAuthPageGtEnabled(s: MutableState<Boolean>) = s.value
internal fun setAdminAuthPageGtEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun adminAuthPageCaptchaId(s: MutableState<String>) = s.value
internal fun setAdminAuthPageCaptchaId(s: MutableState<String>, v: String) { s.value = v }
internal fun adminAuthPageCaptchaKey(s: MutableState<String>) = s.value
internal fun setAdminAuthPageCaptchaKey(s: MutableState<String>, v: String) { s.value = v }
internal fun adminAuthPageCaptchaKeySet(s: MutableState<Boolean>) = s.value
internal fun adminAuthPageTestTo(s: MutableState<String>) = s.value
internal fun adminAuthPageTick(s: MutableIntState) = s.intValue
internal fun setAdminAuthPageTick(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setAdminAuthPageSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Composable
fun AdminAuthPage(ctx: AdminCtx, refresh: Int) {
    val tick = remember { mutableIntStateOf(0) }
    val mailEnabled = remember { mutableStateOf(false) }
    val gtEnabled = remember { mutableStateOf(false) }
    val captchaId = remember { mutableStateOf("") }
    val captchaKey = remember { mutableStateOf("") }
    val captchaKeySet = remember { mutableStateOf(false) }
    // The five SMTP field names key both this map and the label list below, and the load and the
    // payload iterate this same map. A new field therefore needs an entry in both lists.
    val smtp = remember { listOf("smtpHost", "smtpPort", "smtpUser", "smtpPass", "smtpFrom").associateWith { mutableStateOf("") } }
    // The server reports only whether a password is stored, and the password field itself is
    // always loaded empty.
    val smtpPassSet = remember { mutableStateOf(false) }
    val testTo = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        try {
            val s = ctx.api.get("/api/admin/auth-settings")
            mailEnabled.value = s.flag("mailEnabled"); gtEnabled.value = s.flag("gtEnabled")
            // The captcha key is cleared on every load. Only its "set" flag comes from the server.
            captchaId.value = s.str("captchaId"); captchaKeySet.value = s.flag("captchaKeySet"); captchaKey.value = ""
            // smtpPass is forced empty while the other fields take the server's strings.
            smtp.forEach { (k, v) -> v.value = if (k == "smtpPass") "" else s.str(k) }
            smtpPassSet.value = s.flag("smtpPassSet")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
    }
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.l), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard("邮件（SMTP）", "注册与找回密码的验证码邮件", content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt("启用邮件", modifier = Modifier.weight(1f)); AdminAuthPageMailSwitch(mailEnabled)()
            }
            listOf("smtpHost" to "SMTP 服务器", "smtpPort" to "端口", "smtpUser" to "账号", "smtpPass" to "密码", "smtpFrom" to "发件人").forEach { (k, label) ->
                val secret = k == "smtpPass"
                // Once a password is stored, the label gains a "已设置" suffix and the hint says an
                // empty field leaves it unchanged.
                FormRow(if (secret && smtpPassSet.value) "$label（已设置）" else label, smtp.getValue(k).value, { smtp.getValue(k).value = it },
                    secret = secret, hint = if (secret && smtpPassSet.value) "留空表示不修改" else "")
            }
        })
        SectionCard("极验验证", "登录与注册前的人机验证", content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt("启用极验", modifier = Modifier.weight(1f)); AdminAuthPageGtSwitch(gtEnabled)()
            }
            AdminAuthPageCaptchaSection(captchaId, captchaKeySet, captchaKey)(this)
        })
        PrimaryButton(if (saving.value) "保存中…" else "保存配置", onClick = {
            if (!saving.value) {
                saving.value = true
                val payload = buildJsonObject {
                    // captchaId is always sent, trimmed, even when it is empty.
                    put("mailEnabled", mailEnabled.value); put("gtEnabled", gtEnabled.value); put("captchaId", captchaId.value.trim())
                    // The captcha key is left out of the payload when blank, the same rule as the
                    // SMTP password.
                    if (captchaKey.value.isNotBlank()) put("captchaKey", captchaKey.value.trim())
                    // Every SMTP field except a blank password is sent trimmed. For example, a
                    // host of " a.b " is sent as "a.b", and an emptied host is sent as "".
                    smtp.forEach { (k, v) -> if (k != "smtpPass" || v.value.isNotBlank()) put(k, v.value.trim()) }
                }
                scope.launch { AdminAuthPageSave(ctx, payload, tick, saving).invoke(this) }
            }
        })
        // The send action passes the testTo state to AdminAuthPageTestMail, and scopeAction shows
        // the success message.
        SectionCard("发送测试邮件", content = {
            FormRow("收件邮箱", testTo.value, { testTo.value = it }, placeholder = "name@example.com")
        }, actions = {
            TextBtn("发送", Brand) { scopeAction(scope, ctx, "测试邮件已发送") { AdminAuthPageTestMail(ctx, testTo).invoke() } }
        })
    }
}

// ━━━━━━━━━━ 站点设置 ━━━━━━━━━━
@Composable
fun AdminSettingsPage(ctx: AdminCtx, refresh: Int) {
    val siteName = remember { mutableStateOf("") }
    val slogan = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("") }
    val announcement = remember { mutableStateOf("") }
    // Registration shows as allowed until the first load overwrites it.
    val allowRegister = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(refresh, tick) {
        error = ""
        try {
            val s = ctx.api.get("/api/admin/settings")
            siteName.value = s.str("siteName"); slogan.value = s.str("slogan"); currency.value = s.str("currencyName")
            // The currency state maps to the server key "currencyName", and the same key is used
            // when saving.
            announcement.value = s.str("announcement"); allowRegister.value = s.flag("allowRegister")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
    }
    if (error.isNotBlank()) { ErrorBlock(error) { tick++ }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.l), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard("基础信息", content = { AdminSettingsBasicSection(siteName, slogan, currency) })
        SectionCard("注册与公告", content = { AdminSettingsRegisterSection(announcement, allowRegister) })
        PrimaryButton(if (saving.value) "保存中…" else "保存设置", onClick = {
            if (!saving.value) {
                // saveAdminSettings receives saving but not tick, so a save does not trigger a
                // reload of this page.
                saving.value = true
                val payload = buildJsonObject {
                    // Unlike the auth page, these values are sent untrimmed and always included.
                    put("siteName", siteName.value); put("slogan", slogan.value); put("currencyName", currency.value)
                    put("announcement", announcement.value); put("allowRegister", allowRegister.value)
                }
                scope.launch { saveAdminSettings(ctx, payload, saving) }
            }
        })
    }
}
