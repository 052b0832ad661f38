/*
 * Four admin pages, for overview metrics, user management, and the beta list, each fetch from the
 * admin API on a key of the caller's refresh value plus a local tick. A failed load shows an error
 * block whose retry bumps tick. The users page builds its query from the page number, the status
 * filter and the search keyword, and waits briefly while a keyword is typed. From the users list,
 * nullable state holders open the edit, action, password and conversation sheets, and actions that
 * change a user bump tick to reload. The beta page loads up to 200 users in one request and splits
 * them by their beta flag.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The operations pages of the console: overview, users, beta list.

// ━━━━━━━━━━ 运行概览 ━━━━━━━━━━
@Composable
fun AdminOverviewPage(ctx: AdminCtx, refresh: Int) {
    var tick by remember { mutableIntStateOf(0) }
    // AdminLoad reruns when the refresh and tick pair changes. Its third result is ignored.
    val (o, error, _) = AdminLoad(refresh to tick) { ctx.api.get("/api/admin/overview") }
    if (error.isNotBlank()) { ErrorBlock(error) { tick++ }; return }
    // No data and no error means the first load is still pending.
    if (o == null) { LoadingBlock(); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MetricGrid(listOf(
            Metric("用户总数", adminNum(o.num("users"))), Metric("今日新增", adminNum(o.num("newUsers")), true),
            Metric("今日活跃", adminNum(o.num("activeUsers"))), Metric("封禁账号", adminNum(o.num("banned"))),
            Metric("作品", adminNum(o.num("apps"))), Metric("会话", adminNum(o.num("conversations"))),
            Metric("消息", adminNum(o.num("messages"))), Metric("今日消息", adminNum(o.num("messagesToday")), true),
            Metric("已付订单", adminNum(o.num("paidOrders"))), Metric("累计收入", adminCny(o.dbl("revenue"))),
        ))
        SectionCard("近 7 天", "每日新增用户与消息", content = {
            for (d in o.list("days")) Row {
                Txt(d.str("date"), modifier = Modifier.weight(1f))
                Txt("新增 ${d.num("users")} · 消息 ${d.num("messages")}", color = Muted)
            }
        })
    }
}

// ━━━━━━━━━━ 用户管理 ━━━━━━━━━━
@Composable
fun AdminUsersPage(ctx: AdminCtx, refresh: Int) {
    // Pages are numbered from 1.
    val page = remember { mutableIntStateOf(1) }
    val status = remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    val tick = remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val moreTarget = remember { mutableStateOf<JsonObject?>(null) }
    var pwFor by remember { mutableStateOf<JsonObject?>(null) }
    var convFor by remember { mutableStateOf<JsonObject?>(null) }
    val convData = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val convLoading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(refresh, tick.intValue, page.intValue, status.value, q) {
        // An empty keyword loads at once, so clearing the search does not wait.
        if (q.isNotEmpty()) delay(320) // typing restarts this effect, so the list loads once the keyword settles
        error = ""
        // Only the keyword is URL-encoded, and the page size is fixed at 20. For example, "a b" is
        // sent as q=a+b.
        try { data = ctx.api.get("/api/admin/users?page=${page.intValue}&size=20&status=${status.value}&q=${URLEncoder.encode(q, "UTF-8")}") }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message.orEmpty() }
    }
    // Choosing a user clears the previous conversations and sets loading before loadConversations
    // runs. Resetting to null does nothing.
    LaunchedEffect(convFor) {
        val u = convFor ?: return@LaunchedEffect
        convData.value = emptyList(); convLoading.value = true
        loadConversations(ctx, u, convData, convLoading)
    }
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = Spacing.l, vertical = Spacing.s)) {
            // Typing resets to page 1 so a new search starts from the first page. Submitting bumps
            // tick to force a reload.
            SearchBox(q, "搜索用户名 / 昵称 / 邮箱 / UID", { q = it; page.intValue = 1 }) { tick.intValue++ }
        }
        // data is not cleared on reload, so the previous page stays visible until the new one
        // arrives.
        val obj = data
        when {
            // An error takes precedence over any data already loaded.
            error.isNotBlank() -> Box(Modifier.padding(Spacing.l)) { ErrorBlock(error) { tick.intValue++ } }
            obj == null -> LoadingBlock()
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val list = obj.list("users")
                item { val s = this; with(StatusChipsItem(status, page)) { s.invoke() } }
                item { Txt("共 ${obj.num("total")} 个用户", color = Muted, fontSize = 12.sp) }
                if (list.isEmpty()) item { AdminPageItems.noMatchingUsers(this) }
                items(list.size, key = { num(list[it], "id") }) { i -> AdminUserItemContent(list, i, scope, ctx, editing, tick, moreTarget) }
                // The page bar appears only when the server reports more than one page.
                if (obj.num("pages") > 1) item { PageBar(page.intValue, obj.num("pages").toInt()) { page.intValue = it } }
            }
        }
    }
    editing.value?.let { u ->
        val close = { editing.value = null }
        // The role select offers only user and admin.
        FormSheet("编辑用户", listOf(
            FieldSpec("nickname", "昵称", value = str(u, "nickname")),
            FieldSpec("email", "邮箱", value = str(u, "email")),
            FieldSpec("role", "角色", FieldKind.SELECT, value = str(u, "role"), options = listOf("user" to "普通用户", "admin" to "管理员")),
        ), onClose = close) { b -> scope.launch { saveAdmin(ctx, FormValues(b), "已保存", tick, close) { ctx.saveUser(u, it)() } } }
    }
    moreTarget.value?.let { u ->
        val reload = { tick.intValue++; Unit }
        // The sheet title falls back to the username when the nickname is blank. A "super" user
        // yields a null role action, which listOfNotNull drops. A disabled account offers enable,
        // and any other status offers disable.
        ActionSheet(str(u, "nickname").ifBlank { str(u, "username") }, listOfNotNull(
            Act("查看会话") { convFor = u },
            Act("重置密码") { pwFor = u },
            when (str(u, "role")) {
                "super" -> null
                "admin" -> Act("取消管理员", Tone.WARN) { scopeAction(scope, ctx, "已设为普通用户", reload, ctx.resetUserRole(u)) }
                else -> Act("设为管理员", Tone.ACCENT) { scopeAction(scope, ctx, "已设为管理员", reload, ctx.makeUserAdmin(u)) }
            },
            if (str(u, "status") == "disabled") Act("启用账号", Tone.OK) { scopeAction(scope, ctx, "已启用", reload, ctx.patchUserStatus(u, "active")) }
            else Act("停用账号", Tone.BAD) { scopeAction(scope, ctx, "已停用", reload, ctx.patchUserStatus(u, "disabled")) },
        ), onDismiss = { moreTarget.value = null })
    }
    pwFor?.let { u ->
        val close = { pwFor = null }
        // Saving with a blank password is blocked because the field is required.
        FormSheet("重置密码", listOf(FieldSpec("password", "新密码", FieldKind.PASSWORD, required = true)), onClose = close) { b ->
            scope.launch { saveAdmin(ctx, FormValues(b), "密码已重置", tick, close) { ctx.patchUserPassword(u, it.str("password"))() } }
        }
    }
    convFor?.let { u ->
        DetailSheet("${str(u, "nickname").ifBlank { str(u, "username") }} 的会话", if (convLoading.value) "加载中…"
            else convData.value.joinToString("\n") { "${it.str("title")} · ${it.num("messageCount")} 条 · ${fmtTime(it.str("updatedAt"))}" }
                .ifBlank { "还没有会话" }) { convFor = null }
    }
    }
}

// ━━━━━━━━━━ 内测名单 ━━━━━━━━━━
@Composable
fun AdminBetaPage(ctx: AdminCtx, refresh: Int) {
    val tick = remember { mutableIntStateOf(0) }
    var users by remember { mutableStateOf<List<JsonObject>?>(null) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(refresh, tick.intValue) {
        error = ""
        // There is no page parameter, so only the first 200 users the server returns are split
        // here.
        try { users = ctx.api.get("/api/admin/users?size=200").list("users") } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
    }
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    val all = users ?: run { LoadingBlock(); return }
    // The two filters cover every loaded user once, either beta or other.
    val betas = all.filter { flag(it, "beta") }; val others = all.filterNot { flag(it, "beta") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminBetaSectionItem(betas, scope, ctx, tick).invoke(this) }
        item { AdminPageItems.betaHowToCard(this) }
        item { AdminBetaOptionalSection(others).invoke(this) }
        // Only non-beta users are listed as rows, keyed by id.
        items(others.size, key = { num(others[it], "id") }) { i -> AdminBetaItemContent(others, scope, ctx, tick).invoke(this, i) }
    }
}
