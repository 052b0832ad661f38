/*
 * Renders the admin shop screen with four tabs (recharge tiers, month cards, gift packs and the
 * point log), loads the selected tab's data from the admin API and offers edit sheets for each
 * kind. One composable keeps every piece of state in remembered holders, which it reads and writes
 * through the small private accessors above it. A single LaunchedEffect reloads whenever the nav
 * key, the retry counter, the tab or the log page changes. The body then shows a loading block, an
 * error block or the list. The form and confirm sheets are driven by nullable edit-target state,
 * and their saves run in the composition's coroutine scope with the retry counter passed along as
 * refresh.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import com.dalrivo.shuiyue.ui.theme.C
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Plain accessors over the remembered holders: each reader returns the holder's current value and
 * each setter overwrites it. Reads made during composition subscribe that composition to the
 * holder, and writes schedule recomposition.
 */
private fun tabOf(st: MutableState<String>): String = st.value
private fun setTab(st: MutableState<String>, v: String) { st.value = v }
private fun retryOf(st: MutableIntState): Int = st.intValue
private fun setRetry(st: MutableIntState, v: Int) { st.intValue = v }
private fun tiersOf(st: MutableState<List<JsonObject>>): List<JsonObject> = st.value
private fun setTiers(st: MutableState<List<JsonObject>>, v: List<JsonObject>) { st.value = v }
private fun cardsOf(st: MutableState<List<JsonObject>>): List<JsonObject> = st.value
private fun setCards(st: MutableState<List<JsonObject>>, v: List<JsonObject>) { st.value = v }
private fun packsOf(st: MutableState<List<JsonObject>>): List<JsonObject> = st.value
private fun setPacks(st: MutableState<List<JsonObject>>, v: List<JsonObject>) { st.value = v }
private fun logsOf(st: MutableState<JsonObject?>): JsonObject? = st.value
/**
 * Takes a non-null object, and nothing else here writes the log holder, so once a log page has
 * loaded the holder is never cleared back to null.
 */
private fun setLogs(st: MutableState<JsonObject?>, v: JsonObject) { st.value = v }
private fun logPageOf(st: MutableIntState): Int = st.intValue
private fun setLogPage(st: MutableIntState, v: Int) { st.intValue = v }
private fun errorOf(st: MutableState<String>): String = st.value
private fun setError(st: MutableState<String>, v: String) { st.value = v }
private fun loadingOf(st: MutableState<Boolean>): Boolean = st.value
private fun setLoading(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun formOpenOf(st: MutableState<Boolean>): Boolean = st.value
private fun setFormOpen(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun editingOf(st: MutableState<JsonObject?>): JsonObject? = st.value
private fun setEditing(st: MutableState<JsonObject?>, v: JsonObject?) { st.value = v }
private fun deletingOf(st: MutableState<JsonObject?>): JsonObject? = st.value
private fun setDeleting(st: MutableState<JsonObject?>, v: JsonObject?) { st.value = v }
private fun cardOf(st: MutableState<JsonObject?>): JsonObject? = st.value
private fun setCard(st: MutableState<JsonObject?>, v: JsonObject?) { st.value = v }
private fun packOf(st: MutableState<JsonObject?>): JsonObject? = st.value
private fun setPack(st: MutableState<JsonObject?>, v: JsonObject?) { st.value = v }

/**
 * Each remembered holder survives recomposition but not removal from composition. The tab starts
 * on "tiers", the log page on 1 and loading on true, so the first frame shows the loading block
 * until the first fetch completes.
 */
@Composable
fun AdminShopPage(ctx: AdminCtx, navKey: Int) {
    // 4 个子页签（充值档位/月卡/礼包/积分流水）
    val tab = remember { mutableStateOf("tiers") }
    // Counter used to force a reload. It is a LaunchedEffect key, so any increment restarts the
    // fetch for the current tab and page. The error block's retry bumps it, and the save and
    // delete helpers are handed it as refresh.
    val retry = remember { mutableIntStateOf(0) }
    val tiers = remember { mutableStateOf(listOf<JsonObject>()) }
    val cards = remember { mutableStateOf(listOf<JsonObject>()) }
    val packs = remember { mutableStateOf(listOf<JsonObject>()) }
    // Holds the whole point-log response rather than just the entries, because the page count is
    // read from the same object.
    val logs = remember { mutableStateOf<JsonObject?>(null) }
    // 1-based log page, sent as the page query parameter with a fixed size of 30.
    val logPage = remember { mutableIntStateOf(1) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // The tier sheet is visible while formOpen is true or editing holds a tier. editing null with
    // formOpen true means creating a new tier.
    val formOpen = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    // Tier awaiting delete confirmation; a non-null value shows the confirm sheet.
    val deleting = remember { mutableStateOf<JsonObject?>(null) }
    // 月卡/礼包编辑态
    val cardEdit = remember { mutableStateOf<JsonObject?>(null) }
    // The card and pack sheets appear purely because these holders are non-null, with no separate
    // open flag.
    val packEdit = remember { mutableStateOf<JsonObject?>(null) }

    // Any key change cancels the running fetch and starts a new one. For example, switching from
    // cards to logs, or paging from 2 to 3, launches a fresh request and drops the old one.
    LaunchedEffect(navKey, retryOf(retry), tabOf(tab), logPageOf(logPage)) {
        try {
            // Loading is raised and the previous error cleared before each request, so an old
            // failure is not shown over the new tab.
            setLoading(loading, true); setError(error, "")
            try {
                // Any tab value other than the three named ones loads the point log. Only the
                // matching holder is replaced, so the other tabs keep whatever they last loaded.
                when (tabOf(tab)) {
                    "tiers" -> { val o = ctx.api.getObject("/api/admin/recharge-tiers"); setTiers(tiers, list(o, "tiers")) }
                    "cards" -> { val o = ctx.api.getObject("/api/admin/month-cards"); setCards(cards, list(o, "cards")) }
                    "packs" -> { val o = ctx.api.getObject("/api/admin/gift-packs"); setPacks(packs, list(o, "packs")) }
                    else -> { val o = ctx.api.getObject("/api/admin/point-logs?page=${logPageOf(logPage)}&size=30"); setLogs(logs, o) }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { setError(error, e.message ?: "加载失败") }
            // Reached after both success and an ordinary failure, because the inner catch swallows
            // non-cancellation errors into the error text. On cancellation the rethrow skips this
            // line, and the next launch sets loading again anyway.
            setLoading(loading, false)
        } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = Spacing.l, vertical = Spacing.s)) {
            // Picking a chip switches the tab and resets the log page to 1, so returning to the
            // log tab always starts from its first page.
            TapChips(listOf("tiers" to "充值档位", "cards" to "月卡", "packs" to "礼包", "logs" to "积分流水"), tabOf(tab)) {
                setTab(tab, it); setLogPage(logPage, 1)
            }
        }
        when {
            // Order matters here: loading takes precedence over a leftover error, and the list
            // renders only once loading is false and the error is blank.
            loadingOf(loading) -> LoadingBlock()
            // Retry only increments the counter, which re-keys the effect and refetches the same
            // tab and page.
            errorOf(error).isNotBlank() -> Box(Modifier.padding(Spacing.l)) { ErrorBlock(errorOf(error)) { setRetry(retry, retryOf(retry) + 1) } }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = Spacing.l, top = 0.dp, end = Spacing.l, bottom = Spacing.xl), verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // Every branch emits into the one LazyColumn using str("id") as the lazy key. Ids
                // must therefore be unique within a tab's list, or Compose rejects the duplicate
                // key.
                when (tabOf(tab)) {
                    "tiers" -> {
                        // Clearing editing before opening guarantees the sheet starts in create
                        // mode, even if an earlier edit target was left set.
                        item { PrimaryButton("新增档位", { setEditing(editing, null); setFormOpen(formOpen, true) }, Icons.Outlined.Add) }
                        // The add button is emitted before the empty placeholder, so an empty tier
                        // list still offers creation.
                        if (tiersOf(tiers).isEmpty()) item { EmptyBlock("暂无档位") }
                        items(tiersOf(tiers), key = { it.str("id") }) { t ->
                            AdminCardRow(
                                title = t.dbl("price", 0.0).cny() + " → " + t.num("points", 0L).pts(),
                                subtitle = "额外 " + t.num("bonus", 0L).toString() + " 分 · 排序 " + t.num("sort", 0L).toString(), status = t.str("badge"),
                                actions = listOf(
                                    RowAction("编辑", Icons.Outlined.Edit) { setEditing(editing, t); setFormOpen(formOpen, true) },
                                    RowAction("删除", Icons.Outlined.Delete, true) { setDeleting(deleting, t) }
                                )
                            )
                        }
                    }
                    "cards" -> {
                        // 月卡无新增
                        if (cardsOf(cards).isEmpty()) item { EmptyBlock("暂无月卡") }
                        // Card rows have no add or delete action. Their only action stores the
                        // card in cardEdit, which opens the card sheet below, and the enabled flag
                        // picks the on-sale or off-sale label.
                        items(cardsOf(cards), key = { it.str("id") }) { c ->
                            AdminCardRow(
                                title = c.str("name"),
                                subtitle = "原价 " + c.dbl("price", 0.0).cny() + " · 券后 " + c.dbl("discount", 0.0).cny() + " · 每日 +" + c.num("dailyPoints", 0L).toString() + " 分",
                                status = if (c.flag("enabled", false)) "在售" else "下架",
                                actions = listOf(RowAction("编辑", Icons.Outlined.Edit) { setCard(cardEdit, c) })
                            )
                        }
                    }
                    "packs" -> {
                        item { PrimaryButton("新增礼包", { setPack(packEdit, null) }, Icons.Outlined.Add) }
                        if (packsOf(packs).isEmpty()) item { EmptyBlock("暂无礼包") }
                        // Pack rows open the pack sheet by storing the pack in packEdit.
                        items(packsOf(packs), key = { it.str("id") }) { p ->
                            AdminCardRow(
                                title = p.num("points", 0L).toString() + " 分 · " + p.dbl("price", 0.0).cny(),
                                subtitle = "原价 " + p.dbl("originPrice", 0.0).cny() + " · 排序 " + p.num("sort", 0L).toString(),
                                status = if (p.flag("enabled", false)) "在售" else "下架",
                                actions = listOf(RowAction("编辑", Icons.Outlined.Edit) { setPack(packEdit, p) })
                            )
                        }
                    }
                    else -> {
                        // A null holder is read as an empty object, which gives a page count of 1
                        // and an empty entry list.
                        val log = logsOf(logs) ?: JsonObject(emptyMap())
                        // The page total comes from the response and is raised to at least 1, so a
                        // response reporting 0 pages shows page 1 of 1. The prev and next
                        // callbacks just step the page by one, which re-keys the loader.
                        item { PagerRow(logPageOf(logPage), log.num("pages", 1L).toInt().coerceAtLeast(1), { setLogPage(logPage, logPageOf(logPage) - 1) }, { setLogPage(logPage, logPageOf(logPage) + 1) }) }
                        val lst = list(log, "logs")
                        if (lst.isEmpty()) item { EmptyBlock("暂无流水") }
                        // A kind code is shown through POINT_KIND_NAME when the map has an entry
                        // for it, and as the raw code otherwise.
                        items(lst, key = { it.str("id") }) { l ->
                            val d = l.num("delta", 0L)
                            // Sign and colour come from delta. 5 shows "+5" in the success colour;
                            // -3 shows "-3", since toString already supplies the minus, in the
                            // danger colour. 0 shows "0" in the success colour, because only
                            // negative values count as danger.
                            OfficerRow(
                                name = l.str("userName"),
                                meta = (POINT_KIND_NAME[l.str("kind")] ?: l.str("kind")) + " · " + l.str("remark"),
                                value = (if (d > 0) "+" else "") + d.toString(),
                                valueColor = if (d < 0) C.danger else C.success
                            )
                        }
                    }
                }
            }
        }
    }

    // ===== 充值档位表单 =====
    if (formOpenOf(formOpen) || editingOf(editing) != null) {
        // ed is fixed for this composition, and null means create. A new tier is prefilled with
        // zero amounts, an empty badge and the listing switch on.
        val ed = editingOf(editing)
        val fields = listOf(
            FieldSpec("price", "金额（元）", FieldKind.NUMBER, (ed?.dbl("price") ?: 0.0).toString(), asInt = false),
            FieldSpec("points", "到账积分", FieldKind.NUMBER, (ed?.num("points") ?: 0L).toString()),
            FieldSpec("bonus", "其中赠送积分", FieldKind.NUMBER, (ed?.num("bonus") ?: 0L).toString()),
            FieldSpec("badge", "角标文案", value = ed?.str("badge") ?: "", placeholder = "例如 推荐、限时"),
            FieldSpec("sort", "排序", FieldKind.NUMBER, (ed?.num("sort") ?: 0L).toString()),
            FieldSpec("enabled", "上架", FieldKind.SWITCH, bool = ed?.flag("enabled") ?: true)
        )
        // The title, the success message and the request all branch on ed: create POSTs the form
        // values to the collection, and edit PATCHes the tier by its id. Dismiss and onDone clear
        // both formOpen and editing, because either one alone keeps the sheet visible.
        FormSheet(if (ed == null) "新增充值档位" else "编辑档位", fields, onDismiss = { setFormOpen(formOpen, false); setEditing(editing, null) }) { v ->
            scope.launch { saveAdmin(ctx, v, if (ed == null) "创建成功" else "已更新", refresh = retry, onDone = { setFormOpen(formOpen, false); setEditing(editing, null) }) { t ->
                if (ed == null) ctx.api.postObject("/api/admin/recharge-tiers", t)
                else ctx.api.patchObject("/api/admin/recharge-tiers/${ed.str("id")}", t)
            } }
        }
    }
    // ===== 月卡表单（仅编辑，无新增/删除） =====
    cardOf(cardEdit)?.let { c ->
        val fields = listOf(
            FieldSpec("name", "名称", value = c.str("name"), section = "基本信息"),
            FieldSpec("tag", "标签", value = c.str("tag"), section = "基本信息"),
            FieldSpec("days", "有效天数", FieldKind.NUMBER, c.num("days").toString(), section = "基本信息"),
            FieldSpec("price", "原价（元）", FieldKind.NUMBER, c.dbl("price").toString(), asInt = false, section = "价格"),
            FieldSpec("discount", "售价（元）", FieldKind.NUMBER, c.dbl("discount").toString(), asInt = false, section = "价格"),
            FieldSpec("dailyPoints", "每日积分", FieldKind.NUMBER, c.num("dailyPoints").toString(), section = "积分"),
            FieldSpec("oncePoints", "开通赠送积分", FieldKind.NUMBER, c.num("oncePoints").toString(), section = "积分"),
            FieldSpec("sort", "排序", FieldKind.NUMBER, c.num("sort").toString(), section = "状态"),
            FieldSpec("enabled", "在售", FieldKind.SWITCH, bool = c.flag("enabled"), section = "状态")
        )
        // Cards can only be edited here. Saving PATCHes the card by its id, and onDone clears
        // cardEdit, which closes the sheet.
        FormSheet("编辑月卡", fields, onDismiss = { setCard(cardEdit, null) }) { v ->
            scope.launch { saveAdmin(ctx, v, "已更新", refresh = retry, onDone = { setCard(cardEdit, null) }) { t -> ctx.api.patchObject("/api/admin/month-cards/${c.str("id")}", t) } }
        }
    }
    // ===== 礼包表单 =====
    packOf(packEdit)?.let { p ->
        val fields = listOf(
            FieldSpec("group", "分组", value = p.str("group").ifBlank { "常驻礼包" }),
            FieldSpec("points", "积分数量", FieldKind.NUMBER, p.num("points").toString()),
            FieldSpec("price", "售价（元）", FieldKind.NUMBER, p.dbl("price").toString(), asInt = false),
            FieldSpec("originPrice", "原价（元）", FieldKind.NUMBER, p.dbl("originPrice").toString(), asInt = false),
            FieldSpec("badge", "角标文案", value = p.str("badge")),
            FieldSpec("sort", "排序", FieldKind.NUMBER, p.num("sort").toString()),
            FieldSpec("enabled", "在售", FieldKind.SWITCH, bool = p.flag("enabled"))
        )
        // Saving PATCHes the pack by its id, and onDone clears packEdit to close the sheet. A
        // blank group field is prefilled with a fixed default label.
        FormSheet("编辑礼包", fields, onDismiss = { setPack(packEdit, null) }) { v ->
            scope.launch { saveAdmin(ctx, v, "已更新", refresh = retry, onDone = { setPack(packEdit, null) }) { t -> ctx.api.patchObject("/api/admin/gift-packs/${p.str("id")}", t) } }
        }
    }
    // ===== 删除确认（仅档位） =====
    deletingOf(deleting)?.let { t ->
        ConfirmSheet("删除档位", "这个充值档位会从充值页消失。", onDismiss = { setDeleting(deleting, null) }) {
            // Confirming sends a DELETE for the tier's id and passes the retry counter as refresh.
            // onDone clears deleting, which closes the confirm sheet.
            scope.launch { runAdminDelete(ctx, { ctx.api.deleteObject("/api/admin/recharge-tiers/${t.str("id")}") }, "已删除", refresh = retry, onDone = { setDeleting(deleting, null) }) }
        }
    }
}
