/*
 * Draws the wallet from a ShopViewModel: a balance card, a tab row and one list whose items depend
 * on the selected tab. Picking a recharge tier or a month card stores a Purchase, and picking a
 * gift pack stores the pack. Either choice opens a pay-method dialog, which passes the chosen
 * method code to the matching view-model call and then clears both. A separate dialog follows
 * vm.payDialog and shows the payment content while it is set. qrBitmap renders the QR codes used
 * by both QrImage on screen and saveQrToAlbum.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrivo.shuiyue.data.CheckinResponse
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.GiftPack
import com.dalrivo.shuiyue.data.PayMethod
import com.dalrivo.shuiyue.ui.components.EmptyState
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.TagPill
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.components.formatPoints
import com.dalrivo.shuiyue.ui.components.formatPrice
import com.dalrivo.shuiyue.ui.components.formatTime
import com.dalrivo.shuiyue.ui.vm.ShopViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Labels by index. The when over tab maps 0 to 4 to these in order and sends every other index,
 * here the last tab, to the else branch, so both places must change together.
 */
private val WALLET_TABS = listOf("充值", "月卡", "礼包", "签到", "明细", "订单")
/**
 * Known order statuses get a label, and any other status is shown as its raw code.
 */
private val ORDER_STATUS = mapOf("pending" to "待支付", "paid" to "已支付", "expired" to "已过期")

/** 钱包：余额，充值/月卡/礼包下单（选支付方式 → 扫码或打开支付页，等待结果），签到日历，灵汐明细与订单。 */
@Composable
fun WalletScreen(vm: ShopViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps the selected tab across configuration changes. The pending purchase
    // and gift below use plain remember and do not survive them.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Holds a recharge or month-card choice that is waiting for a pay method; gift packs go in
    // gift instead. A non-null value in either one opens the pay-method dialog.
    var purchase by remember { mutableStateOf<Purchase?>(null) }
    var gift by remember { mutableStateOf<GiftPack?>(null) }

    // Keyed on vm.info. A non-blank message is toasted once and then cleared, and the clear reruns
    // the effect with a blank value, which does nothing.
    LaunchedEffect(vm.info) { if (vm.info.isNotBlank()) { ToastCenter.show(vm.info); vm.clearInfo() } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("钱包", style = MaterialTheme.typography.titleLarge)
        }
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(Currency.of("灵汐余额"), style = MaterialTheme.typography.labelMedium)
                Text(formatPoints(vm.wallet.points), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    "累计充值 ¥${formatPrice(vm.wallet.totalRecharge)} · 累计签到 ${vm.wallet.totalCheckin} 天",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (vm.error.isNotBlank()) ErrorBanner(vm.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        TabRow(selectedTabIndex = tab) {
            WALLET_TABS.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The loading item sits above the tab's own items, so anything the tab already lists
            // stays visible below it while loading.
            if (vm.loading) item { LoadingBox() }
            when (tab) {
                // Rows are keyed by id. The bonus text is empty, and so hidden by ShopRow, when
                // bonus is zero or less.
                0 -> items(vm.tiers, key = { it.id }) { t ->
                    ShopRow(Currency.of("${formatPoints(t.points)} 灵汐"), if (t.bonus > 0) "加赠 ${formatPoints(t.bonus)}" else "", t.badge) {
                        Button(onClick = { purchase = Purchase.Recharge(t) }) { Text("¥${formatPrice(t.price)}") }
                    }
                }
                1 -> {
                    item {
                        OutlinedButton(onClick = vm::claimMonthCard, modifier = Modifier.fillMaxWidth()) { Text(Currency.of("领取今日月卡灵汐")) }
                    }
                    items(vm.cards, key = { it.id }) { c ->
                        ShopRow(c.name, Currency.of("${c.days} 天 · 立得 ${c.oncePoints} · 每日 ${c.dailyPoints} 灵汐 · 原价 ¥${formatPrice(c.price)}"), c.tag) {
                            Button(onClick = { purchase = Purchase.MonthCardBuy(c) }) { MonthCardTabPrice(c) }
                        }
                    }
                }
                2 -> {
                    items(vm.gifts, key = { it.id }) { p ->
                        ShopRow(Currency.of("${p.group}礼包 · ${formatPoints(p.points)} 灵汐"), "原价 ¥${formatPrice(p.originPrice)}", p.badge) {
                            Button(onClick = { gift = p }) { Text("¥${formatPrice(p.price)}") }
                        }
                    }
                    items(vm.meta.giftRules) { Rule(it) }
                }
                3 -> item {
                    CheckinPanel(vm.checkin, onCheckin = vm::doCheckin)
                }
                4 -> {
                    // The empty state waits until loading is done, so an empty list during a load
                    // does not show it.
                    if (vm.logs.isEmpty() && !vm.loading) item { EmptyState("还没有明细") }
                    items(vm.logs, key = { it.id }) { l ->
                        ShopRow(l.title, "${formatTime(l.createdAt)} · 余额 ${formatPoints(l.balance)}", "") {
                            // Gains get an explicit plus sign, while losses already carry a minus:
                            // 5 shows +5, -5 shows -5 and 0 shows +0.
                            Text(if (l.delta >= 0) "+${l.delta}" else l.delta.toString(), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                else -> {
                    if (vm.orders.isEmpty() && !vm.loading) item { EmptyState("还没有订单") }
                    items(vm.orders, key = { it.orderNo }) { o ->
                        ShopRow(o.title, "${o.orderNo} · ${formatTime(o.createdAt)}", ORDER_STATUS[o.status] ?: o.status) {
                            Text("¥${formatPrice(o.amount)}", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }

    // close clears both choices, so a dismiss and a finished pick end the dialog the same way.
    if (purchase != null || gift != null) {
        val close = { purchase = null; gift = null }
        Dialog(onDismissRequest = close) {
            Surface(shape = RoundedCornerShape(20.dp)) {
                PayMethodDialogContent(vm.meta.payReady, vm.meta.payMethods, onDismiss = close) { code ->
                    when (val p = purchase) {
                        is Purchase.Recharge -> vm.recharge(p.tier, code)
                        is Purchase.MonthCardBuy -> vm.buyMonthCard(p.card, code)
                        // A null purchase means the dialog was opened for a gift pack, and the
                        // gift call runs only when gift is set.
                        null -> gift?.let { vm.buyGift(it, code) }
                    }
                    // The dialog closes as soon as the call is made, without waiting for its
                    // result.
                    close()
                }
            }
        }
    }
    // The payment dialog stays up as long as vm.payDialog is non-null, and dismissing it calls
    // vm.dismissPay.
    vm.payDialog?.let { state ->
        Dialog(onDismissRequest = vm::dismissPay) {
            Surface(shape = RoundedCornerShape(20.dp)) {
                // Links are opened through the platform URI handler, which is handed to
                // paymentDialogOpenUrl as a function.
                PaymentDialogContent(state, state.order, context, onOpenUrl = { paymentDialogOpenUrl(uriHandler::openUri, it) }, onDismiss = vm::dismissPay)
            }
        }
    }
}

/** One line of a tab: title, detail and badge on the left, [action] on the right. */
@Composable
private fun ShopRow(title: String, detail: String, badge: String, action: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    // Badge and detail are each left out when blank, so callers pass an empty
                    // string to hide them.
                    if (badge.isNotBlank()) TagPill(badge)
                }
                if (detail.isNotBlank()) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            action()
        }
    }
}

/**
 * A muted, bulleted line of rule text, used for the gift rules and the check-in rules.
 */
@Composable
private fun Rule(text: String) =
    Text("· $text", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

/** 签到：连续天数、本轮奖励、当月日历与规则；按钮在已签到后仍可按，由服务端回绝重复签到。 */
@Composable
private fun CheckinPanel(checkin: CheckinResponse?, onCheckin: () -> Unit) {
    // With checkin null, only the streak line (showing 0) and the button are drawn.
    val status = checkin?.status
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("已连续签到 ${status?.streak ?: 0} 天", style = MaterialTheme.typography.titleMedium)
        if (status != null) {
            Text(
                Currency.of("本轮第 ${status.cycleDay} 天 · 下次签到得 ${status.nextPoints} 灵汐 · 累计签到 ${status.totalCheckin} 天"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                status.cycle.forEachIndexed { i, p ->
                    val reached = i < status.cycleDay - (if (status.checkedToday) 0 else 1)
                    Surface(
                        Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = if (reached) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text("${i + 1}天\n+$p", Modifier.padding(vertical = 6.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Button(onClick = onCheckin, modifier = Modifier.fillMaxWidth()) { CheckinTabLabel(status) }
        val calendar = checkin?.calendar
        // The calendar block is skipped when there is no calendar or it has no cells.
        if (calendar != null && calendar.cells.isNotEmpty()) {
            Text("${calendar.year} 年 ${calendar.monthIndex} 月", style = MaterialTheme.typography.titleSmall)
            // The weekday header starts on Monday and chunked(7) cuts the cells into rows of
            // seven, so the first cell sits under Monday.
            Row { listOf("一", "二", "三", "四", "五", "六", "日").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) } }
            calendar.cells.chunked(7).forEach { week ->
                Row {
                    week.forEach { c ->
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                            Surface(
                                Modifier.fillMaxSize(),
                                shape = RoundedCornerShape(8.dp),
                                color = if (c.checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                                border = if (c.today) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        if (c.checked) "✓${c.day}" else "${c.day}",
                                        color = when {
                                            c.checked -> MaterialTheme.colorScheme.onPrimary
                                            !c.inMonth || c.future -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                                            else -> MaterialTheme.colorScheme.onSurface
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        checkin?.rules?.forEach { Rule(it) }
    }
}

/** A pay method the user can pick: its name, with the recommended one marked. */
@Composable
internal fun PayMethodCard(method: PayMethod, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (method.primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The name falls back to the method code when blank. primary and recommend are
            // separate flags: primary colours the border and recommend adds the label.
            Text(method.name.ifBlank { method.code }, fontWeight = FontWeight.SemiBold)
            if (method.recommend) Text("推荐", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The button that opens the WeChat or Alipay app for a scan-to-pay code. */
@Composable
internal fun RowScope.PayButtonIcon(isWechat: Boolean) {
    // Declared on RowScope so it can be used as a Button's content, whose lambda runs in a
    // RowScope.
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (isWechat) "打开微信支付" else "打开支付宝支付")
}

/** [text] as a QR code of [sizePx] pixels; nothing when it can't be encoded. */
@Composable
internal fun QrImage(text: String, sizePx: Int) {
    // The bitmap is rebuilt only when text or size changes. A null result returns before drawing,
    // so nothing is laid out.
    val bitmap = remember(text, sizePx) { qrBitmap(text, sizePx) } ?: return
    // sizePx is converted to dp at the current density, so the image covers exactly that many
    // pixels.
    val side = with(LocalDensity.current) { sizePx.toDp() }
    Image(bitmap.asImageBitmap(), "支付二维码", Modifier.size(side))
}

/**
 * Encodes text with a one-module margin and copies the matrix into a row-major pixel array: index
 * i is x = i % sizePx, y = i / sizePx, so with sizePx 300 index 301 is (1, 1). Set modules become
 * opaque black and the rest opaque white. Any exception while encoding or creating the bitmap
 * gives null.
 */
private fun qrBitmap(text: String, sizePx: Int): Bitmap? = runCatching {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(sizePx * sizePx) { if (m[it % sizePx, it / sizePx]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
}.getOrNull()

/** Writes [text]'s QR code to the pictures album; false when it could not be saved. */
internal fun saveQrToAlbum(context: Context, text: String): Boolean = runCatching {
    // The saved file is always rendered at 600 pixels, whatever size is shown on screen. A failed
    // render returns false before anything is inserted.
    val bitmap = qrBitmap(text, 600) ?: return false
    val values = ContentValues().apply {
        // The millisecond timestamp gives each save its own display name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "pay_qr_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from API 29, so older versions insert without the subfolder.
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Shuiyue")
    }
    // A null insert or a null output stream gives false. Otherwise the result is whether the PNG
    // compression succeeded, and use closes the stream. Any exception becomes false through
    // getOrDefault.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
}.getOrDefault(false)
