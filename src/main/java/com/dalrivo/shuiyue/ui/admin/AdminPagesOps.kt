/*
 * Shows an admin screen that manages payment channels and pages through global orders, with
 * create, edit, toggle, default, test and delete actions on channels and deliver, cancel and
 * delete actions on orders. One LaunchedEffect fetches the channel config (channels, pay types,
 * providers) and then one page of orders whenever reloadKey, retry, orderPage, orderStatus or
 * orderTick changes. A second effect debounces the search text and feeds that loader by resetting
 * the page and bumping orderTick. Every successful mutation bumps retry, so the list is always
 * re-read from the server rather than patched locally. Bottom sheets for actions, the channel
 * form, delete confirmation and order detail are each driven by one nullable or boolean state
 * value.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Form-style URL encoding with UTF-8, so a query of "a b&c" becomes "a+b%26c" and cannot break the
 * order URL's parameters.
 */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

// ━━━━━━━━━━ 支付通道 + 全局订单 ━━━━━━━━━━
@Composable
fun AdminPayPage(ctx: AdminCtx, reloadKey: Int) {
    // Reload counter: the ErrorBlock retry button and every successful channel or order action
    // increment it to rerun the load effect.
    var retry by remember { mutableIntStateOf(0) }
    var channels by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var payTypes by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var providers by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Stays null until an orders response arrives; the full-screen loader is gated on this, so
    // only the very first load blanks the page.
    var orders by remember { mutableStateOf<JsonObject?>(null) }
    var orderPage by remember { mutableIntStateOf(1) }
    var orderStatus by remember { mutableStateOf("") }
    var orderQuery by remember { mutableStateOf("") }
    // Bumped to force an orders reload without changing page or filter, by the search debounce and
    // by the search box callback.
    var orderTick by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows LoadingBlock instead of an empty list.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val testing = remember { mutableStateOf(0L) } // the channel under test
    // 通道增删改
    var formShow by remember { mutableStateOf(false) }; var editing by remember { mutableStateOf<JsonObject?>(null) }
    var deleting by remember { mutableStateOf<JsonObject?>(null) }
    // A non-null optTarget opens the action sheet for that channel.
    var optTarget by remember { mutableStateOf<JsonObject?>(null) }; var stamp by remember { mutableStateOf(0L) }
    // Holds the pair passed up by OrderRow's detail callback; non-null shows DetailSheet.
    var orderDetail by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Each keystroke changes orderQuery, restarting this effect and cancelling the pending delay,
    // so only text left unchanged for 320 ms resets to page 1 and triggers a reload. It also runs
    // once on first composition, so orderTick rises to 1 and orders are fetched once more after
    // the delay.
    LaunchedEffect(orderQuery) {
        try { delay(320); orderPage = 1; orderTick++ } catch (e: CancellationException) { throw e } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") }
    }
    // Channels are re-fetched on every page or filter change as well. If the channel request
    // throws, the orders request is skipped and only error is set; loading is cleared either way.
    LaunchedEffect(reloadKey, retry, orderPage, orderStatus, orderTick) {
        try {
            loading = true; error = ""
            try {
                // GET /api/admin/pay-channels → 统一拿通道/支付方式/接口类型 lookup
                val cfgElt = ctx.api.getObject("/api/admin/pay-channels")
                // Each lookup becomes value to label pairs, used by providerName, typeName and the
                // payType select options.
                channels = cfgElt.list("channels")
                payTypes = cfgElt.list("payTypes").map { it.str("value") to it.str("label") }
                providers = cfgElt.list("providers").map { it.str("value") to it.str("label") }
                // GET /api/admin/orders（page/size/status/q）
                val p = buildString {
                    append("/api/admin/orders?page=$orderPage&size=20")
                    if (orderStatus.isNotBlank()) append("&status=$orderStatus")
                    if (orderQuery.isNotBlank()) append("&q=${enc(orderQuery)}")
                }
                orders = ctx.api.getObject(p)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "加载失败" }
            loading = false
        } catch (e: CancellationException) { throw e } catch (e: Exception) { ErrorBus.show(e.message ?: "网络异常，请稍后重试") }
    }
    // 接口类型 → 展示名
    val providerName: (String) -> String = { v -> providers.firstOrNull { it.first == v }?.second ?: v }
    // 支付方式（alipay/wxpay…）→ 展示名
    val typeName: (String) -> String = { v -> payTypes.firstOrNull { it.first == v }?.second ?: v }

    // The full-screen loading block shows only before the first load, the error block only while no
    // channel has loaded. Later reloads keep the existing list on screen.
    if (loading && orders == null) { LoadingBlock(); return }
    // Showing the error block needs both a message and an empty channel list, so a failed reload
    // while channels are already loaded keeps the list and leaves error unseen.
    if (error.isNotBlank() && channels.isEmpty()) { Box(Modifier.padding(Spacing.l)) { ErrorBlock(error) { retry++ } }; return }

    Column(Modifier.fillMaxSize()) {
        val q = orderQuery
        // 订单搜索框（粘顶，不随列表滚动）
        Column(Modifier.padding(horizontal = Spacing.l, vertical = Spacing.s)) {
            // The fourth callback only bumps orderTick, rerunning the load directly without the
            // debounce delay and without resetting orderPage.
            SearchBox(q, "搜索订单号 / 商品名", { orderQuery = it }, { orderTick++ })
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = Spacing.l, end = Spacing.l, bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // 通道管理标题
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("通道管理", color = Fg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(horizontal = 2.dp))
                    Text("+ 新增", color = Brand, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).clip(RoundedCornerShape(Radius.pill)).clickable { editing = null; formShow = true })
                }
            }
            if (channels.isEmpty()) item { Card { Text("暂无支付通道", color = Muted, fontSize = 12.sp) } }
            // Rows are keyed by the id string, and LazyColumn needs these keys to be unique across
            // channels.
            items(channels, key = { it.str("id") }) { c ->
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(c.str("name"), color = Fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(8.dp))
                                // The same enabled flag chooses both the dot tone and its label.
                                StatusDot(if (c.flag("enabled")) Tone.OK else Tone.BAD, if (c.flag("enabled")) "启用" else "停用")
                            }
                            // 协议类型(provider) + 支付方式(payType) 徽标
                            Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                                AdminBadge(providerName(c.str("provider")))
                                Spacer(Modifier.width(6.dp)); StatusBadge("type:${c.str("payType")}", typeName(c.str("payType")))
                            }
                            // pid 显示缩短（≤8 全显，否则首4·尾4）
                            val pidText = c.str("pid").let { if (it.length <= 8) it else "${it.take(4)}…${it.takeLast(4)}" }
                            // With the shortening rule, a pid of "1234567890" is shown as
                            // "1234…7890"; "1000" stays whole.
                            Text("${c.str("apiUrl")}\npid: $pidText", color = Muted, fontSize = 11.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Editing sets the target and opens the form; the form's fields are
                            // prefilled from this JsonObject.
                            Text("编辑", color = Brand, fontSize = 12.sp, modifier = Modifier.clickable { editing = c; formShow = true })
                            Spacer(Modifier.width(8.dp))
                            Text("操作", color = Brand, fontSize = 12.sp, modifier = Modifier.clickable { optTarget = c })
                        }
                    }
                }
            }

            // 订单标题
            item {
                // With a total of 37 the title reads "全局订单 · 37"; before any orders response it is
                // just "全局订单".
                GroupTitle("全局订单" + (orders?.let { " · ${it.num("total").toInt()}" }?.orEmpty() ?: ""), modifier = Modifier.padding(top = 8.dp))
            }
            // A null orders response and a missing records array both yield an empty list, so the
            // "暂无订单" card shows.
            val records = orders?.list("records").orEmpty()
            if (records.isEmpty()) item { Card { Text("暂无订单", color = Muted, fontSize = 12.sp) } }
            // The "o" suffix keeps order keys distinct from the channel id keys in the same list.
            // The second callback delivers (empty detail) for statuses todeliver or dealed and
            // cancels any other status; the trailing lambda deletes. Each reloads through retry on
            // success and shows the message on failure.
            items(records, key = { it.str("tradeNo") + "o" }) { o -> OrderRow(o, { orderDetail = it }, { scope.launch { val s = o.str("status"); try { if (s == "todeliver" || s == "dealed") ctx.api.postObject("/api/admin/orders/delivery", buildJsonObject { put("trade", o.str("tradeNo")); put("detail", "") }) else ctx.api.postObject("/api/admin/orders/act", buildJsonObject { put("type", "cancel"); put("trade", o.str("tradeNo")) }); retry++ } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") } } }) { scope.launch { try { ctx.api.postObject("/api/admin/orders/act", buildJsonObject { put("type", "delete"); put("trade", o.str("tradeNo")) }); retry++ } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") } } } }
            item {
                // Next is enabled while orderPage is below the server's page count; a missing or
                // non-numeric pages value counts as 1, so with pages "3" on page 3 next is
                // disabled.
                PagerRow(page = orderPage, total = orders?.num("total", "0")?.toIntOrNull() ?: 0,
                    canPrev = orderPage > 1, canNext = orderPage < (orders?.num("pages", "1")?.toIntOrNull() ?: 1),
                    onPage = { orderPage = it })
            }
        }
    }

    // ── 通道操作面板 ──
    optTarget?.let { c ->
        val acts = buildList {
            // Offered only for channels not already default. The id string is converted with toInt
            // inside the try, so a non-numeric id surfaces as an error message instead of
            // escaping.
            if (!c.flag("isDefault")) add(Act("设为默认通道") {
                scope.launch { try { ctx.api.postObject("/api/admin/pay-channels/default", buildJsonObject { put("channel_id", c.str("id").toInt()) }); retry++; ErrorBus.show("操作成功") } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") } }
            })
            // Label and tone follow the current enabled flag; the toggle request itself carries
            // only the id.
            add(Act(if (c.flag("enabled")) "停用通道" else "启用通道", if (c.flag("enabled")) Tone.WARN else Tone.OK) {
                scope.launch { try { ctx.api.postObject("/api/admin/pay-channels/toggle", buildJsonObject { put("channel_id", c.str("id").toInt()) }); retry++; ErrorBus.show("操作成功") } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") } }
            })
            // AdminPayTestClick returns a click handler, which is invoked immediately here.
            add(Act("测试通道") { AdminPayTestClick(ctx, c, scope, testing)() })
            // Opens the confirmation sheet instead of deleting directly.
            add(Act("删除通道", Tone.BAD) { deleting = c })
        }
        // Dismissing the sheet clears optTarget, which removes it from composition.
        ActionSheet(c.str("name"), acts) { optTarget = null }
    }

    // ── 通道「新增 / 编辑」表单 ──
    if (formShow || editing != null) {
        // Snapshot of editing for this composition; null selects the add title, required key,
        // "易支付" default name and POST path.
        val target = editing
        FormSheet(
            title = if (target == null) "新增支付通道" else "编辑通道",
            fields = listOf(
                FieldSpec("name", "通道名称", value = target?.str("name") ?: if (target == null) "易支付" else "", required = true, section = "通道信息"),
                FieldSpec("apiUrl", "接口地址", value = target?.str("apiUrl") ?: "", placeholder = "https://pay.example.com", required = true, section = "通道信息"),
                FieldSpec("pid", "商户 PID", value = target?.str("pid") ?: "", placeholder = "例如 1000", required = true, section = "通道信息"),
                FieldSpec("payType", "支付方式", kind = FieldKind.SELECT, value = target?.str("payType") ?: "", section = "通道信息", options = payTypes.ifEmpty { listOf("alipay" to "支付宝") }),
                FieldSpec("merchantKey", "商户密钥", kind = FieldKind.PASSWORD, placeholder = if (target?.flag("hasKey") == true) "留空则沿用当前密钥" else "商户后台的 key", required = target == null, hint = "只用于服务端签名，保存后仅显示尾号", section = "通道信息"),
                FieldSpec("notifyUrl", "异步回调地址", value = target?.str("notifyUrl") ?: "", placeholder = "留空自动用本站回调", section = "回调"),
                FieldSpec("returnUrl", "同步跳转地址", value = target?.str("returnUrl") ?: "", placeholder = "留空自动回首页", section = "回调"),
                FieldSpec("remark", "内部备注", value = target?.str("remark") ?: "", section = "回调"),
                FieldSpec("enabled", "启用该通道", kind = FieldKind.SWITCH, bool = target?.flag("enabled") ?: true, section = "状态"),
                FieldSpec("isDefault", "设为默认通道", kind = FieldKind.SWITCH, bool = target?.flag("isDefault") ?: false, section = "状态")),
            submitLabel = if (target == null) "添加通道" else "保存",
            onDismiss = { formShow = false; editing = null }) { f ->
            scope.launch { try {
                // Filled in by the detect call inside the body builder and read after the save to
                // choose the success message.
                var protoLabel: String? = null
                val body = buildJsonObject {
                    // A blank PID is sent as "1", matching the value given to the detect draft.
                    put("name", f["name"]); put("apiUrl", f["apiUrl"]); put("pid", f["pid"].ifBlank { "1" })
                    // A blank select falls back to "alipay".
                    put("payType", f["payType"].ifBlank { "alipay" })
                    // 按接口地址侦测协议
                    // Protocol detection runs inside the body builder, before the save request. If
                    // detection throws, nothing is saved and the error is shown. A returned
                    // "canal" is attached with skipRemote set to true.
                    run { val d = ctx.api.postObject("/api/admin/pay-channels/detect", buildJsonObject { putJsonObject("draft") { put("apiUrl", f["apiUrl"]); put("pid", f["pid"].ifBlank { "1" }); put("canal", 0); put("enabled", 1); put("isDefault", 0) } })
                        // The detected canal value is copied as its string content.
                        d["canal"]?.let { putJsonObject("canal") { put("canal", it.jsonPrimitive.content); put("skipRemote", true) } }
                        // A blank label becomes null, so the message falls back to plain "已保存".
                        protoLabel = d.str("label").ifBlank { null } }
                    // A blank key is left out of the body entirely; when editing, the form hints
                    // that the stored key is then kept.
                    if (f["merchantKey"].isNotBlank()) put("merchantKey", f["merchantKey"])
                    put("notifyUrl", f["notifyUrl"]); put("returnUrl", f["returnUrl"]); put("remark", f["remark"]); put("sort", 0)
                    // flagStr receives the form's switch value together with the default used for
                    // each flag.
                    put("enabled", flagStr(f["enabled"], "1")); put("isDefault", flagStr(f["isDefault"], "0")) }
                // 编辑:PUT /pay-channels/{id};新增:POST /pay-channels
                if (target == null) ctx.api.postObject("/api/admin/pay-channels", body)
                else ctx.api.putObject("/api/admin/pay-channels/${target.str("id")}", body)
                // Reached only after the create or update request returns.
                ErrorBus.show(if (protoLabel != null) "已保存（检测到协议：$protoLabel）" else "已保存")
                // The form is closed only on success; on any failure the catch shows the error and
                // keeps the form and its input open.
                formShow = false; editing = null; retry++
            } catch (e: Exception) { ErrorBus.show(e.message ?: "保存失败") } }
        }
    }

    // ── 删除通道二次确认 ──
    deleting?.let { c ->
        ConfirmSheet("删除通道", "「${c.str("name")}」将被移除，已产生的订单不受影响。", onDismiss = { deleting = null }) {
            // deleting is cleared only after the request succeeds, so a failed delete leaves the
            // confirmation sheet up for another attempt.
            scope.launch { try { ctx.api.postObject("/api/admin/pay-channels/delete", buildJsonObject { put("channel_id", c.str("id").toInt()) }); deleting = null; retry++; ErrorBus.show("已删除") } catch (e: Exception) { ErrorBus.show(e.message ?: "删除失败") } }
        }
    }

    // Destructures the pair from OrderRow and passes both parts to DetailSheet; dismissing clears
    // orderDetail.
    orderDetail?.let { (k, v) -> DetailSheet(k, v) { orderDetail = null } }
}
