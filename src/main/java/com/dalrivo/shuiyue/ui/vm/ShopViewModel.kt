/*
 * Holds the shop screen's state as Compose observable properties and fills it from the repository.
 * load runs on construction and fetches everything at once, while check-in and month-card claims
 * call the repository and then re-fetch what they changed. The three purchase methods share
 * startPay, which creates an order, opens a pay dialog and, unless the order is already paid or
 * came back with a pay error, polls it until paid or out of rounds. pollJob keeps one polling loop
 * at a time, and dismissPay cancels it.
 */
package com.dalrivo.shuiyue.ui.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.dalrivo.shuiyue.data.CheckinResponse
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.GiftPack
import com.dalrivo.shuiyue.data.MonthCard
import com.dalrivo.shuiyue.data.MonthCardsResponse
import com.dalrivo.shuiyue.data.OrderPayResponse
import com.dalrivo.shuiyue.data.PointLog
import com.dalrivo.shuiyue.data.RechargeTier
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.ShopMeta
import com.dalrivo.shuiyue.data.ShopOrder
import com.dalrivo.shuiyue.data.Wallet

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShopViewModel(private val repo: Repository) : ViewModel() {
    var wallet by mutableStateOf(Wallet()); private set
    var logs by mutableStateOf<List<PointLog>>(emptyList()); private set
    var orders by mutableStateOf<List<ShopOrder>>(emptyList()); private set
    var tiers by mutableStateOf<List<RechargeTier>>(emptyList()); private set
    var cards by mutableStateOf<List<MonthCard>>(emptyList()); private set
    var myCards by mutableStateOf(MonthCardsResponse()); private set
    var gifts by mutableStateOf<List<GiftPack>>(emptyList()); private set
    var giftGroups by mutableStateOf<List<String>>(emptyList()); private set
    var checkin by mutableStateOf<CheckinResponse?>(null); private set
    var meta by mutableStateOf(ShopMeta()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var info by mutableStateOf(""); private set

    /**
     * Null means no pay dialog; startPay creates it and later steps update it with copy, so order
     * and qrKind are kept.
     */
    var payDialog by mutableStateOf<PayDialogState?>(null); private set

    init { load() }

    /**
     * The current payment polling loop, replaced in startPolling and cancelled by dismissPay.
     */
    private var pollJob: Job? = null

    fun load() {
        safeScope.launch {
        try {
        loading = true; error = ""
        try {
            // All six requests start together but are awaited in a fixed order, so if one fails,
            // fields assigned before it keep their new values and error is set.
            val m = async { repo.shopMeta() }
            val t = async { repo.rechargeTiers() }
            val w = async { repo.wallet() }
            val c = async { repo.monthCards() }
            val g = async { repo.gifts() }
            val ci = async { repo.checkin() }
            meta = m.await()
            tiers = t.await()
            val ws = w.await(); wallet = ws.wallet; logs = ws.logs; orders = ws.orders
            // cards comes from the same response as myCards, so both reflect one fetch.
            myCards = c.await(); cards = myCards.cards
            val gs = g.await(); gifts = gs.packs; giftGroups = gs.groups
            checkin = ci.await()
        } catch (e: Exception) {
            error = e.message ?: "加载失败"
        } finally { loading = false }
        } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    fun refreshWallet() {
        safeScope.launch {
        // Failures are dropped, leaving the previous wallet, logs and orders in place.
        runCatching {
            val ws = repo.wallet(); wallet = ws.wallet; logs = ws.logs; orders = ws.orders
        }
        }
    }

    // ===== 签到 =====
    fun doCheckin() {
        safeScope.launch {
        try {
            val r = repo.doCheckin()
            info = Currency.of("签到成功，获得 ${r.points} 灵汐")
            // Check-in status and wallet are re-fetched so the screen shows the new state and
            // points.
            checkin = repo.checkin()
            refreshWallet()
        } catch (e: Exception) { error = e.message ?: "签到失败" }
        }
    }

    // ===== 月卡领取 =====
    fun claimMonthCard() {
        safeScope.launch {
        try {
            val r = repo.claimMonthCard()
            info = "领取成功"
            myCards = repo.monthCards(); cards = myCards.cards
            refreshWallet()
        } catch (e: Exception) { error = e.message ?: "领取失败" }
        }
    }

    // ===== 充值 / 下单（真实支付）=====
    fun recharge(tier: RechargeTier, payMethod: String) =
        startPay { repo.recharge(tier.id, payMethod) }

    fun buyMonthCard(card: MonthCard, payMethod: String) =
        startPay { repo.buyMonthCard(card.id, payMethod) }

    fun buyGift(pack: GiftPack, payMethod: String) =
        startPay { repo.buyGift(pack.id, payMethod) }

    private fun startPay(block: suspend () -> OrderPayResponse) {
        safeScope.launch {
            try {
                payDialog = PayDialogState(polling = true)
                try {
                    val r = block()
                    // Without an order there is nothing to pay: the dialog shows the error, stops
                    // polling and the coroutine ends.
                    val order = r.order ?: run { error = "下单失败"; payDialog = payDialog?.copy(error = error, polling = false); return@launch }
                    // Polling shows only when there is no pay error and the order is unpaid; for
                    // status "paid" it is false, and the next step marks the dialog paid.
                    payDialog = PayDialogState(order = order, qrKind = r.qrKind, error = r.payError, polling = r.payError.isBlank() && order.status != "paid")
                    if (order.status == "paid") { payDialog = payDialog?.copy(paid = true); refreshWallet(); return@launch }
                    if (r.payError.isBlank()) {
                        startPolling(order.orderNo)
                    }
                } catch (e: Exception) { payDialog = payDialog?.copy(error = e.message ?: "下单失败", polling = false) }
            } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    private fun startPolling(orderNo: String) {
        // Cancelling first keeps a single loop, so a new purchase stops watching the previous
        // order.
        pollJob?.cancel()
        pollJob = safeScope.launch {
            try {
                // 80 rounds of 3000 ms is 240 s, the four minutes in the note.
                repeat(80) { // ≤4分钟
                    delay(3000)
                    // A failed query skips only this round; polling continues.
                    val r = runCatching { repo.payOrder(orderNo) }.getOrNull() ?: return@repeat
                    if (r.paid) {
                        payDialog = payDialog?.copy(polling = false, paid = true)
                        // The wallet from the pay response is shown at once, then refreshWallet
                        // also reloads logs and orders.
                        r.wallet?.let { wallet = it }
                        info = "支付成功"
                        refreshWallet()
                        return@launch
                    }
                }
                // Out of rounds without a paid result: polling stops but the dialog stays open,
                // unpaid.
                payDialog = payDialog?.copy(polling = false)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { ErrorBus.show(e.message ?: "操作失败") }
        }
    }

    /**
     * Polling is cancelled before closing so no loop keeps querying the order after the dialog is
     * gone.
     */
    fun dismissPay() { pollJob?.cancel(); payDialog = null }

    fun clearInfo() { info = "" }
    fun clearError() { error = "" }
}
