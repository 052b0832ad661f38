/*
 * Four admin screens built with Compose: apps, conversations, usage logs and client error reports.
 * Each screen keeps its own remembered state and fetches one JSON object from ctx.api inside a
 * LaunchedEffect. It then shows a loading block, an error block with retry, or a LazyColumn of
 * cards. The local counter tick is bumped to force a refetch when no filter has changed. On the
 * apps and conversations screens, typing is debounced before the page resets. Sheets are driven by
 * nullable state: a non-null value shows the sheet and setting it back to null closes it. Writes
 * go through scopeAction, whose success callback closes the sheet and reloads.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.double
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lists apps with a search box, a status filter and pages. It also hosts the create/edit form, the
 * operations sheet, the delete confirmation and the full-settings viewer. Changing refresh from
 * the caller refetches with the current page, status and query.
 */
@Composable
fun AdminAppsPage(ctx: AdminCtx, refresh: Int) {
    // Page number, 1-based, sent as the page parameter. It goes back to 1 whenever the debounced
    // query or the status filter changes.
    var page by remember { mutableIntStateOf(1) }
    // The query is not a key of the fetch effect. Its current value is only read when a fetch
    // runs, and that run is started by the debounce or the search submit bumping tick.
    var q by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // Refetch counter. Its value is never read; only its change relaunches the fetch effect.
    var tick by remember { mutableIntStateOf(0) }
    // Stays null until the first successful fetch. A failed fetch leaves the previous value in
    // place, but the error branch hides it.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Starts as true so the first frame shows the loading block instead of an empty list.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Each of these sheet states is independent, so more than one sheet can be open at once. Each
    // is closed only by its own callback.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JsonObject?>(null) }
    var deleting by remember { mutableStateOf<JsonObject?>(null) }
    var ops by remember { mutableStateOf<JsonObject?>(null) }
    var detail by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Used after a successful create, edit or delete, and by the error retry, so the list shows
    // the server's current state.
    fun reload() { tick++ }

    // 搜索防抖，把页码复位
    LaunchedEffect(q) {
        // Every keystroke restarts this effect and cancels the pending delay, so page reset and
        // refetch happen only after 320 ms with no change. The effect also runs on first
        // composition, so a second fetch follows the initial one after 320 ms.
        // CancellationException is rethrown so that a restart is not reported to ErrorBus.
        try { delay(320); page = 1; tick++ }
        catch (e: CancellationException) { throw e } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }
    // 拉取（filters 变化时重新拉取）
    LaunchedEffect(refresh, page, status, tick) {
        // The outer try only reports unexpected failures to ErrorBus. Request failures are caught
        // by the inner try and become the on-screen error.
        try {
            loading = true; error = ""
            // Only q is URL-encoded as UTF-8. Status is put in raw; its values come from the fixed
            // SegControl options. The page size is fixed at 20.
            try { data = ctx.api.getObject("/api/admin/apps?page=$page&size=20&q=${URLEncoder.encode(q, "UTF-8")}&status=$status") }
            catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
            // Runs after a success or a caught failure. If the effect is cancelled by a key
            // change, this line is skipped, and the new run sets loading to true again anyway.
            loading = false
        } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = Spacing.l, vertical = Spacing.s)) {
            // Typing updates q, which goes through the debounce. The submit action bumps tick for
            // an immediate fetch but keeps the current page.
            SearchBox(q, "搜索作品名 / 作者 / 标签", { q = it }) { tick++ }
        }
        when {
            // The order matters: loading wins over a stale error, and an error wins over stale
            // data.
            loading -> LoadingBlock()
            error.isNotBlank() -> Box(Modifier.padding(Spacing.l), contentAlignment = Alignment.TopStart) { ErrorBlock(error) { reload() } }
            else -> {
                // Falls back to an empty object so the list and num helpers below read from an
                // object instead of null.
                val obj = data ?: JsonObject(emptyMap())
                val list = obj.list("apps")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Spacing.l, end = Spacing.l, bottom = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The total comes from the server response, not from the size of the current
                    // page.
                    item { Row { ChipButton("新增作品", Pri, { creating = true }); Spacer(Modifier.weight(1f)); Text("共 ${obj.num("total")} 条", color = Muted, fontSize = 12.sp) } }
                    item {
                        // Options are pairs of status value to label; the first option sends an
                        // empty status. Status and page change in the same callback, so the fetch
                        // effect relaunches once with both new values.
                        SegControl(status, listOf("" to "全部", "published" to "已上架", "review" to "待审核", "vision_review" to "已拒绝", "draft" to "草稿"),
                            onChange = { status = it; page = 1 })
                    }
                    // Adds an empty-state row; items(list) below then adds nothing.
                    if (list.isEmpty()) item { EmptyBlock("暂无作品") }
                    items(list) { a ->
                        val reject = a.str("rejectReason")
                        // The subtitle joins author, mode label, heat and average rounds with
                        // dots. A non-blank rejectReason adds a warning suffix; for example,
                        // author A, mode story, heat 5 and a reason gives "A · <story label> · 热度5
                        // · 均轮… · ⚠ 已拒绝".
                        AppCard(title = a.str("name"),
                            subtitle = "${a.str("author")} · ${modeLabel(a.str("mode"))} · 热度${a.num("heat")} · 均轮${a.num("avgRounds")}" + (if (reject.isNotBlank()) " · ⚠ 已拒绝" else ""),
                            status = a.str("status"),
                            badge = if (a.flag("official")) "官方" else null,
                            onEdit = { editing = a }, onOps = { ops = a },
                            body = {
                                Txt("图层：创建者${if (a.flag("isOwner")) "自己" else "他人"}·${visLabel(a.str("visibility"))}；审核通过=提审后自动上架",
                                    color = if (a.str("status") == "review") Warn else Fg3, fontSize = 11.sp, lineHeight = 16.sp)
                                if (a.flag("hidden")) { VSpace(2.dp); Txt("会话已全部清理（用户侧列表同步隐藏）", color = Warn, fontSize = 11.sp) }
                                if (reject.isNotBlank()) {
                                    VSpace(4.dp)
                                    // The reason is cut with trunc to 100 and drawn on a faint
                                    // tinted background in the Bad color.
                                    Text(trunc(reject, 100), color = Bad, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth()
                                        .background(Bad.copy(alpha = 0.08f), RoundedCornerShape(8.dp)).padding(8.dp))
                                }
                            })
                    }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Spacer(Modifier.weight(1f))
                            // Current page and page count come from the server as numbers
                            // converted to Int. Picking a page sets page, which relaunches the
                            // fetch.
                            PageBar(obj.num("page").toInt(), obj.num("pages").toInt()) { page = it }
                        }
                    }
                }
            }
        }
    }

    // 运营操作表
    ops?.let { a ->
        ActionSheet(a.str("name"), listOf(
            Act("查看完整设定") {
                // Builds the text for the read-only viewer from intro, greeting, persona, plot,
                // memory and tags, locally with no request. Blank parts are skipped.
                val title = a.str("name")
                val text = StringBuilder("").apply {
                    append(a.str("intro").ifBlank { "" })
                    if (a.str("greeting").isNotBlank()) append("").append(a.str("greeting"))
                    if (a.str("persona").isNotBlank()) append("").append(a.str("persona"))
                    if (a.str("plot").isNotBlank()) append("").append(a.str("plot"))
                    if (a.str("memory").isNotBlank()) append("").append(a.str("memory"))
                    val tags = a.list("tags").joinToString("") { it.toString().trim(*charArrayOf()) }
                    if (tags.isNotBlank()) append("").append(tags)
                }.toString()
                // Setting this pair opens the DetailSheet at the end of this screen.
                detail = title to text
            },
            Act("", Tone.BAD) { deleting = a },
        )) { ops = null }
    }
    // 编辑/新增表单
    if (creating || editing != null) {
        // Null means the form is creating a new app. The same captured value decides the field
        // defaults, the submit URL and the status kept on submit.
        val a = editing
        // Fields are prefilled from the app being edited, or get defaults for a new one: mode
        // story and numbers 0. The published switch is on for a new app because a missing status
        // counts as published.
        val fields = listOf(
            FieldSpec("name", "", value = a?.str("name").orEmpty(), required = true, hint = ""),
            FieldSpec("author", "", value = a?.str("author").orEmpty(), hint = ""),
            FieldSpec("subtitle", "", value = a?.str("subtitle").orEmpty(), hint = ""),
            FieldSpec("category", "", value = a?.str("category").orEmpty().ifBlank { "" }, hint = ""),
            FieldSpec("mode", "", kind = FieldKind.SELECT,
                value = a?.str("mode").orEmpty().ifBlank { "story" },
                options = listOf("story" to "", "roleplay" to "", "group" to "", "chat" to ""), hint = ""),
            FieldSpec("tags", "", value = a?.list("tags")?.joinToString(",") { it.toString().trim(*charArrayOf()) }.orEmpty(), hint = ""),
            FieldSpec("coverSeed", "封面配色序号（0-11）", kind = FieldKind.NUMBER, value = "${a?.num("coverSeed") ?: 0L}", hint = ""),
            FieldSpec("sort", "", kind = FieldKind.NUMBER, value = "${a?.num("sort") ?: 0L}", hint = ""),
            FieldSpec("heat", "", kind = FieldKind.NUMBER, value = "${a?.num("heat") ?: 0L}", hint = ""),
            FieldSpec("avgRounds", "", kind = FieldKind.NUMBER, value = "${a?.num("avgRounds") ?: 0L}", hint = ""),
            FieldSpec("intro", "", kind = FieldKind.MULTILINE, value = a?.str("intro").orEmpty(), hint = ""),
            FieldSpec("greeting", "", kind = FieldKind.MULTILINE, value = a?.str("greeting").orEmpty(), hint = ""),
            FieldSpec("persona", "角色设定（每行一个）", kind = FieldKind.MULTILINE, value = a?.str("persona").orEmpty(), hint = ""),
            FieldSpec("plot", "", kind = FieldKind.MULTILINE, value = a?.str("plot").orEmpty(), hint = ""),
            FieldSpec("memory", "", kind = FieldKind.MULTILINE, value = a?.str("memory").orEmpty(), hint = ""),
            FieldSpec("official", "", kind = FieldKind.SWITCH, bool = a?.flag("official") ?: false, hint = ""),
            FieldSpec("published", "", kind = FieldKind.SWITCH, bool = (a?.str("status") ?: "published") == "published", hint = ""),
        )
        // Closing clears both flags, so neither the create mode nor the edit mode reopens on the
        // next recomposition.
        FormSheet(if (a == null) "" else "", fields, if (a == null) "" else "",
            onClose = { creating = false; editing = null },
            onSubmit = { b ->
                if (b.str("name").isBlank()) ctx.toast("作品名不能为空", true)
                else {
                    // Only a non-blank name reaches here; a blank name only shows a toast and
                    // keeps the form open.
                    val body = buildJsonObject {
                        put("name", b.str("name"))
                        put("author", b.str("author"))
                        put("subtitle", b.str("subtitle"))
                        put("category", b.str("category").ifBlank { "" })
                        put("mode", b.str("mode"))
                        put("tags", b.str("tags"))
                        put("coverSeed", b.num("coverSeed"))
                        put("sort", b.num("sort"))
                        put("heat", b.num("heat"))
                        put("avgRounds", b.num("avgRounds"))
                        put("intro", b.str("intro"))
                        put("greeting", b.str("greeting"))
                        put("persona", b.str("persona"))
                        put("plot", b.str("plot"))
                        put("memory", b.str("memory"))
                        put("official", b.flag("official"))
                        // Switch on gives published. Switch off keeps review or vision_review if
                        // the edited app has one, otherwise draft. For example, editing a review
                        // app with the switch off sends review, and a new app with the switch off
                        // sends draft.
                        put("status", if (!b.flag("published")) a?.str("status")?.takeIf { it == "review" || it == "vision_review" } ?: "draft" else "published")
                    }
                    // On success the callback closes the form and reloads; the actual request runs
                    // inside the given coroutine scope.
                    scopeAction(scope, ctx, if (a == null) "" else "", { creating = false; editing = null; reload() }) {
                        // Editing posts to the app's id path; creating posts to the collection
                        // path.
                        if (a != null) ctx.api.postObject("/api/admin/apps/${a.str("id")}", body) else ctx.api.postObject("/api/admin/apps", body)
                    }
                }
            })
    }
    // Confirmation for an app picked from the operations sheet. Its text says that conversations
    // already started are kept.
    deleting?.let { a ->
        ConfirmSheet("", "${a.str("name")}」将被删除，已开聊的会话不会被清理。",
            onCancel = { deleting = null },
            onConfirm = {
                scopeAction(scope, ctx, "", { deleting = null; reload() }) {
                    // The delete request sends a fixed reason of "_". On success it clears
                    // deleting and reloads.
                    ctx.api.postObject("/api/admin/apps/${a.str("id")}/delete", mapOf("reason" to "_"))
                }
            })
    }
    // Destructures the title and body pair; closing sets detail back to null.
    detail?.let { (dt, db) -> DetailSheet(dt, db) { detail = null } }
}

/**
 * Pages through conversations with a debounced title search and per-row delete. The loading and
 * paging pattern is the same as the apps screen, with no status filter.
 */
@Composable
fun AdminConversationsPage(ctx: AdminCtx, refresh: Int) {
    var page by remember { mutableIntStateOf(1) }
    var q by remember { mutableStateOf("") }
    var tick by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var deleting by remember { mutableStateOf<JsonObject?>(null) }
    var detailTitle by remember { mutableStateOf("") }
    var detailBody by remember { mutableStateOf<String?>(null) }
    var detailBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Same 320 ms debounce as the apps screen, including the extra run on first composition.
    LaunchedEffect(q) {
        try { delay(320); page = 1; tick++ }
        catch (e: CancellationException) { throw e } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }
    // Keys leave out q, so a query change refetches only through the debounce or the submit
    // bumping tick.
    LaunchedEffect(refresh, page, tick) {
        try {
            loading = true; error = ""
            // Only q is URL-encoded; the page size is fixed at 20.
            try { data = ctx.api.getObject("/api/admin/conversations?page=$page&size=20&q=${URLEncoder.encode(q, "UTF-8")}") }
            catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
            loading = false
        } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = Spacing.l, vertical = Spacing.s)) {
            SearchBox(q, "搜索会话标题", { q = it }) { tick++ }
        }
        when {
            loading -> LoadingBlock()
            // Retry bumps tick directly; this screen has no reload helper.
            error.isNotBlank() -> Box(Modifier.padding(Spacing.l), contentAlignment = Alignment.TopStart) { ErrorBlock(error) { tick++ } }
            else -> {
                val obj = data ?: JsonObject(emptyMap())
                val list = obj.list("conversations")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Spacing.l, end = Spacing.l, top = Spacing.s, bottom = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { Txt("共 ${obj.num("total")} 个会话", color = Muted, fontSize = 12.sp) }
                    if (list.isEmpty()) item { EmptyBlock("暂无会话") }
                    items(list) { c ->
                        Card(surface = Surface2, shape = RoundedCornerShape(14.dp), border = BorderSoft) {
                            Column(Modifier.padding(12.dp)) {
                                Txt(c.str("title"), color = Fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                VSpace(2.dp)
                                // The last message is cut to 44 by trunc, then followed by the
                                // message count and average rounds.
                                Txt(trunc(c.str("lastMessage"), 44) + " · ${c.num("messageCount")}条 · 均${c.num("avgRounds")}轮",
                                    color = Muted, fontSize = 11.5.sp)
                                VSpace(6.dp)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Txt("${fmtTime(c.str("updatedAt"))} · ${c.str("uid")}", color = Muted, fontSize = 11.sp)
                                    Spacer(Modifier.weight(1f))
                                    // The detail text is built locally from the row's fields, with
                                    // no request. A blank last message shows a dash.
                                    TextBtn("详情", FontWeight.Bold, {
                                        detailTitle = c.str("title")
                                        detailBody = "消息数：${c.num("messageCount")}   均轮：${c.num("avgRounds")}\n最近更新：${fmtTime(c.str("updatedAt"))}\n用户：${c.str("uid")}\n最近一条：${c.str("lastMessage").ifBlank { "—" }}"
                                    })
                                    TextBtn("删除", Bad) { deleting = c }
                                }
                            }
                        }
                    }
                    item { Row(verticalAlignment = Alignment.CenterVertically) { Spacer(Modifier.weight(1f));
                        PageBar(obj.num("page").toInt(), obj.num("pages").toInt()) { page = it } } }
                }
            }
        }
    }
    // The sheet opens while detailBody is non-null. The title is kept in separate state and is
    // only read while the sheet is shown.
    detailBody?.let { body -> DetailSheet(detailTitle, body) { detailBody = null } }
    // The confirmation text includes the title and the message count, so the admin sees what will
    // be removed.
    deleting?.let { c ->
        ConfirmSheet("", "${c.str("title")}${c.num("messageCount")} 条消息会被删除，无法恢复。",
            onCancel = { deleting = null },
            onConfirm = {
                scopeAction(scope, ctx, "", { deleting = null; tick++ }) {
                    // Posts delete with reason "_". On success the callback clears deleting and
                    // bumps tick to refetch the current page.
                    ctx.api.postObject("/api/admin/conversations/${c.str("id")}/delete", mapOf("reason" to "_"))
                }
            })
    }
}

/**
 * Pages through usage logs, 30 per page, with no search. Tapping a row opens its detail text.
 */
@Composable
fun AdminLogsPage(ctx: AdminCtx, refresh: Int) {
    var page by remember { mutableIntStateOf(1) }
    var tick by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var detail by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keys are refresh, page and tick, so moving between pages and retrying both refetch.
    LaunchedEffect(refresh, page, tick) {
        try {
            loading = true; error = ""
            try { data = ctx.api.getObject("/api/admin/logs?page=$page&size=30") }
            catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
            loading = false
        } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }

    Column(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBlock()
            error.isNotBlank() -> Box(Modifier.padding(Spacing.l), contentAlignment = Alignment.TopStart) { ErrorBlock(error) { tick++ } }
            else -> {
                val obj = data ?: JsonObject(emptyMap())
                val list = obj.list("logs")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Spacing.l, end = Spacing.l, top = Spacing.s, bottom = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { Txt("共 ${obj.num("total")} 条记录（保留14天）", color = Muted, fontSize = 12.sp) }
                    if (list.isEmpty()) item { EmptyBlock("暂无日志") }
                    items(list) { l ->
                        Card(surface = Surface2, shape = RoundedCornerShape(14.dp), border = BorderSoft) {
                            // The whole row is clickable. A blank detail shows a dash, and the
                            // title includes the log id.
                            Row(Modifier.clickable { detail = "日志 #${l.num("id")}" to l.str("detail").ifBlank { "—" } }.padding(12.dp)) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // System entries show a fixed tag in the accent color
                                        // instead of a user id.
                                        if (l.str("type") == "system") Txt("[系统]", color = Accent, fontSize = 12.sp)
                                        else Txt(l.str("uid"), color = Fg, fontSize = 12.sp)
                                        HSpace(10.dp)
                                        // The token count and cost are shown together. The cost is
                                        // read as a double and passed to formatMoney with 6.
                                        Txt("${l.num("tokens")} tok · ¥${formatMoney(l.double("costYuan"), 6)}", color = Warn, fontSize = 11.5.sp)
                                    }
                                    VSpace(4.dp)
                                    // The title is limited to three lines with an ellipsis; the
                                    // full text is only in the detail sheet.
                                    Txt(l.str("title"), color = Fg3, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                }
                                HSpace(8.dp)
                                // Time goes through fmtTime and sits at the row's trailing edge,
                                // outside the weighted column.
                                Txt(fmtTime(l.str("time")), color = Muted, fontSize = 10.5.sp)
                            }
                        }
                    }
                    item { Row(verticalAlignment = Alignment.CenterVertically) { Spacer(Modifier.weight(1f));
                        PageBar(obj.num("page").toInt(), obj.num("pages").toInt()) { page = it } } }
                }
            }
        }
    }
    detail?.let { (dt, db) -> DetailSheet(dt, db) { detail = null } }
}

/**
 * Shows client error reports from a single request limited to 200 entries. This screen has no
 * pages and no search.
 */
@Composable
fun AdminErrorsPage(ctx: AdminCtx, refresh: Int) {
    var tick by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var detail by remember { mutableStateOf<Pair<String, String>?>(null) }

    // There is no page key; only refresh and retry refetch.
    LaunchedEffect(refresh, tick) {
        try {
            loading = true; error = ""
            try { data = ctx.api.getObject("/api/admin/client-errors?limit=200") }
            catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message.orEmpty() }
            loading = false
        } catch (e: Exception) { ErrorBus.show(e.message.orEmpty()) }
    }

    Column(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBlock()
            error.isNotBlank() -> Box(Modifier.padding(Spacing.l), contentAlignment = Alignment.TopStart) { ErrorBlock(error) { tick++ } }
            else -> {
                val obj = data ?: JsonObject(emptyMap())
                // Entries are read from the logs key of the response, the same key the logs screen
                // uses.
                val list = obj.list("logs")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Spacing.l, end = Spacing.l, top = Spacing.s, bottom = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { Txt("共 ${obj.num("total")} 条前端错误（保留30天）", color = Muted, fontSize = 12.sp) }
                    if (list.isEmpty()) item { EmptyBlock("暂无前端错误") }
                    items(list) { l ->
                        ErrorReportCard(l) { detail = "错误报告 #${l.num("id")}" to l.str("reportText").ifBlank { "（报告内容为空）" } }
                    }
                }
            }
        }
    }
    // Unlike the other detail sheets, this one is opened with copyable set to true.
    detail?.let { (dt, db) -> DetailSheet(dt, db, copyable = true) { detail = null } }
}
