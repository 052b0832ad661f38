/*
 * Builds the moderation centre and the server actions behind it: a strip of counts, the case list
 * filtered by status and type, pending user reports, and pending ban appeals. One LaunchedEffect
 * loads the overview, cases, reports and appeals, keyed on refresh, a local tick and the selected
 * case status. Each action is given a tick bump as its follow-up, so the page reloads after it.
 * Bans, overturns and appeal decisions first set a pending state that opens a ConfirmSheet.
 * Confirming clears that state and only then sends the request.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.obj
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The moderation centre: the cases the moderation chain could not settle, the users' reports and the sign-in appeals.

// ━━━━━━━━━━ 审核动作 ━━━━━━━━━━
internal fun resolveCase(scope: CoroutineScope, ctx: AdminCtx, tick: MutableIntState, id: Long, decision: String) =
    scopeAction(scope, ctx, "已处理", { tick.intValue++ }) {
        // decision is the value CaseCard passes: "violation" or "pass".
        ctx.api.post("/api/admin/moderation/cases/$id/resolve", buildJsonObject { put("decision", decision) })
    }

internal fun resolveReport(scope: CoroutineScope, ctx: AdminCtx, tick: MutableIntState, id: Long, decision: String) =
    scopeAction(scope, ctx, "已处理", { tick.intValue++ }) {
        // decision is the value ReportCard passes: "valid" or "dismiss".
        ctx.api.post("/api/admin/reports/$id/resolve", buildJsonObject { put("decision", decision) })
    }

/** Sends the case through the judge again; [rejudging] holds its id meanwhile. */
internal fun rejudgeCase(scope: CoroutineScope, rejudging: MutableState<Long?>, ctx: AdminCtx, tick: MutableIntState, id: Long) {
    // Set before launching, so the card shows 重判中… and disables its button at once. It is cleared
    // after both the success path and the error path.
    rejudging.value = id
    scope.launch {
        try {
            val case = ctx.api.post("/api/admin/moderation/cases/$id/rejudge").obj("case")
            // A returned case that is still "pending" means the judge could not settle it, so the
            // toast asks for manual review instead of confirming a new verdict.
            ctx.toast(if (case.str("status") == "pending") "仍需人工复核" else "已重新判定", false)
            tick.intValue++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ctx.toast(e.message ?: "重判失败", true)
        }
        rejudging.value = null
    }
}

// ━━━━━━━━━━ 审核卡片 ━━━━━━━━━━
/** The counts at the top of the page. */
@Composable
internal fun StatStrip(ov: JsonObject) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Four tiles of equal weight in a fixed order, each showing the overview's count under its
        // key.
        listOf("待审内容" to "pendingCases", "违规内容" to "violationCases", "待处理举报" to "pendingReports", "待审申诉" to "pendingAppeals").forEach { (label, key) ->
            Box(Modifier.weight(1f)) {
                Card {
                    Txt(ov.num(key).toString(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Txt(label, color = Muted, fontSize = 11.sp)
                }
            }
        }
    }
}

/** "全部" and the types the listed cases have. */
@Composable
internal fun TypeFilterBar(cases: List<JsonObject>, selected: String, onPick: (String) -> Unit) =
    TapChips(listOf("all" to "全部") + cases.map { it.str("type") }.distinct().map { it to typeLabel(it) }, selected, onPick)

/**
 * Maps a status to its label and tone. A status not listed here is shown as its raw text with the
 * neutral tone.
 */
private val CASE_STATUS = mapOf("pending" to ("待审" to Tone.WARN), "violation" to ("违规" to Tone.BAD), "resolved" to ("已处理" to Tone.OK))

@Composable
internal fun CaseCard(c: JsonObject, rejudging: Boolean, onResolve: (String) -> Unit, onRejudge: () -> Unit, onOverturn: () -> Unit,
                      onBan: () -> Unit, onPreview: (String) -> Unit) {
    val status = c.str("status")
    val (label, tone) = CASE_STATUS[status] ?: (status to Tone.NEUTRAL)
    val media = c.str("media")
    // The title falls back to the username when nickname is blank. The preview button appears only
    // when media is set, and the reason chip only when reason is non-blank. The actions depend on
    // status: pending gets violation, pass, rejudge and ban; violation gets overturn and ban; any
    // other status, such as resolved, gets none.
    ItemCard(
        title = "${typeLabel(c.str("type"))} · ${c.str("nickname").ifBlank { c.str("username") }}",
        body = c.str("text"),
        extra = if (media.isBlank()) null else ({ TextBtn("查看图片", Brand) { onPreview(media) } }),
        chips = listOfNotNull(Chip(label, tone), c.str("reason").takeIf { it.isNotBlank() }?.let { Chip(it) }),
        actions = when (status) {
            "pending" -> listOf(Act("违规", Tone.BAD) { onResolve("violation") }, Act("通过", Tone.OK) { onResolve("pass") },
                Act(if (rejudging) "重判中…" else "重判", Tone.ACCENT, enabled = !rejudging, onClick = onRejudge), Act("封禁", Tone.BAD, onClick = onBan))
            "violation" -> listOf(Act("撤销", Tone.ACCENT, onClick = onOverturn), Act("封禁", Tone.BAD, onClick = onBan))
            else -> emptyList()
        },
    )
}

@Composable
internal fun ReportCard(r: JsonObject, onResolve: (String) -> Unit, onBan: () -> Unit) {
    // A blank scene is shown as 用户.
    ItemCard(
        title = "举报 ${r.str("targetName")}",
        body = r.str("reason"),
        chips = listOf(Chip("来自 ${r.str("reporterName")}"), Chip(r.str("scene").ifBlank { "用户" })),
        actions = listOf(Act("属实", Tone.WARN) { onResolve("valid") }, Act("驳回") { onResolve("dismiss") }, Act("封禁", Tone.BAD, onClick = onBan)),
    )
}

@Composable
internal fun AppealCard(a: JsonObject, onPreview: (List<String>) -> Unit, onApprove: () -> Unit, onReject: () -> Unit) {
    // A missing or non-array images field gives an empty list, which hides the preview button.
    // Each element's content is its string without JSON quotes.
    val images = (a["images"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonPrimitive).content }
    ItemCard(
        title = "申诉 · ${a.str("username")}",
        body = a.str("reason"),
        extra = if (images.isEmpty()) null else ({ TextBtn("查看 ${images.size} 张图片", Brand) { onPreview(images) } }),
        chips = listOf(Chip(adminTime(a.num("createdAt")))),
        actions = listOf(Act("通过申诉", Tone.OK, onClick = onApprove), Act("驳回申诉", Tone.BAD, onClick = onReject)),
    )
}

// ━━━━━━━━━━ 审核中心 ━━━━━━━━━━
@Composable
fun AdminModerationPage(ctx: AdminCtx, refresh: Int) {
    val tick = remember { mutableIntStateOf(0) }
    var ov by remember { mutableStateOf(JsonObject(emptyMap())) }
    // The case list's status filter, starting at pending. It keys the load, so picking another
    // status refetches the cases.
    val caseStatus = remember { mutableStateOf("pending") }
    // A type filter applied on the client to the cases already loaded; "all" shows every type.
    val typePick = remember { mutableStateOf("all") }
    val cases = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var reports by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var appeals by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Each pending state holds what a ConfirmSheet is about to act on, and any non-null value
    // opens that sheet.
    val pendingAppeal = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val pendingBan = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val pendingOverturn = remember { mutableStateOf<Long?>(null) }
    // Holds the id of the case being rejudged, so only that card shows 重判中….
    val rejudging = remember { mutableStateOf<Long?>(null) }
    val imagePreview = remember { mutableStateOf("") }
    val appealImages = remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Because caseStatus is also a key, switching status reloads the overview, reports and appeals
    // along with the cases. Reports and appeals are always fetched with status=pending. The
    // requests run in turn, so a failure skips the rest and shows the error.
    LaunchedEffect(refresh, tick.intValue, caseStatus.value) {
        error = ""
        try {
            ov = ctx.api.get("/api/admin/moderation/overview")
            cases.value = ctx.api.get("/api/admin/moderation/cases?status=${caseStatus.value}").list("cases")
            reports = ctx.api.get("/api/admin/reports?status=pending").list("reports")
            appeals = ctx.api.get("/api/admin/appeals?status=pending").list("appeals")
        } catch (e: Exception) { if (e !is CancellationException) error = e.message.orEmpty() } // a reload cut short by the next is no error
    }
    if (error.isNotBlank()) { ErrorBlock(error) { tick.intValue++ }; return }
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { AdminModerationStatItem(ov).invoke(this) }
        // The header count is the overview's pendingCases for every selected status, not the size
        // of the shown list.
        item { AdminSection("内容审核", ov.num("pendingCases").toString()) }
        item { CaseStatusChipsItem(ov, caseStatus, typePick).invoke(this) }
        item { TypeFilterItem(cases, typePick).invoke(this) }
        // typePick survives a status change. If the new list has no cases of the picked type,
        // shown is empty and the empty block appears.
        val shown = cases.value.filter { typePick.value == "all" || it.str("type") == typePick.value }
        if (shown.isEmpty()) item { EmptyModerationContent(caseStatus, typePick).invoke(this) }
        // Keys carry case-, report- and appeal- prefixes, so equal ids in different sections never
        // collide.
        items(shown, key = { "case-" + it.num("id") }) { c ->
            val id = c.num("id")
            CaseCard(c, rejudging.value == id, ResolveCaseAction(id, scope, ctx, tick), RejudgeCaseAction(id, scope, rejudging, ctx, tick),
                CaseOverturnAction(id, pendingOverturn), CaseBanAction(id, pendingBan), CaseImagePreviewSetter(imagePreview))
        }
        item { AdminSection("用户举报", reports.size.toString()) }
        if (reports.isEmpty()) item { AdminModerationItems.noPendingReports(this) }
        items(reports, key = { "report-" + it.num("id") }) { r ->
            val id = r.num("id")
            ReportCard(r, ResolveReportAction(id, scope, ctx, tick), ReportBanAction(id, pendingBan))
        }
        item { AdminSection("封禁申诉", appeals.size.toString()) }
        val list = appeals
        if (list.isEmpty()) item { EmptyBlock("没有待审申诉") }
        items(list.size, key = { "appeal-" + list[it].num("id") }) { i -> AppealItemContent(list, appealImages, pendingAppeal).invoke(this, i) }
    }
    // kind picks both the message and the endpoint: "case" bans the author of that case, and any
    // other kind bans the user reported in that report. The pending state is cleared before the
    // request, so the sheet closes at once.
    pendingBan.value?.let { (kind, id) ->
        ConfirmSheet("封禁用户", if (kind == "case") "封禁发布这条内容的用户？" else "封禁被举报的用户？", onDismiss = { pendingBan.value = null }) {
            pendingBan.value = null
            scopeAction(scope, ctx, "已封禁", { tick.intValue++ }) { ctx.api.post(if (kind == "case") "/api/admin/moderation/cases/$id/ban" else "/api/admin/reports/$id/ban") }
        }
    }
    pendingOverturn.value?.let { id ->
        ConfirmSheet("撤销违规", "撤销这条内容的违规判定？", onDismiss = { pendingOverturn.value = null }) {
            pendingOverturn.value = null
            scopeAction(scope, ctx, "已撤销", { tick.intValue++ }) { ctx.api.post("/api/admin/moderation/cases/$id/overturn") }
        }
    }
    // decision is put straight into the request path. Only "approve" gets the unban wording; any
    // other value gets the rejection wording.
    pendingAppeal.value?.let { (id, decision) ->
        ConfirmSheet(if (decision == "approve") "通过申诉" else "驳回申诉", if (decision == "approve") "通过后解除该账号的封禁。" else "驳回后账号保持封禁。",
            onDismiss = { pendingAppeal.value = null }) {
            pendingAppeal.value = null
            scopeAction(scope, ctx, "已处理", { tick.intValue++ }) { ctx.api.post("/api/admin/appeals/$id/$decision") }
        }
    }
    // The preview shows the media string as copyable text. Dismissing it resets the string to "",
    // which hides the sheet again.
    if (imagePreview.value.isNotBlank()) DetailSheet("图片", imagePreview.value, copyable = true) { setImagePreview(imagePreview, "") }
    // Appeal images are listed one per line, and dismissing the sheet empties the list so it
    // closes.
    if (appealImages.value.isNotEmpty()) DetailSheet("申诉图片", appealImages.value.joinToString("\n"), copyable = true) { setAppealImages(appealImages, emptyList()) }
    }
}
