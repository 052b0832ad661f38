package com.dalrivo.shuiyue

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import backend.OrderRec
import backend.UserRec
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.vm.ShopViewModel
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wallet, shop and pay, check-in, level and invite: the jobs from the app's start, then the rules under them. */
@RunWith(RobolectricTestRunner::class)
class WalletTest : MainBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun <T> shop(block: backend.Shop.() -> T): T = synchronized(store) { store.shop.block() }
    /** Test code alone marks an order paid; the stand-in's billing never does. */
    private fun pay(o: OrderRec) = shop { o.status = "paid" }
    /**
     * Creates an order for [u] that starts pending; only kind, item and points vary between tests,
     * and the other arguments stay fixed.
     */
    private fun order(u: UserRec, kind: String, item: String, points: Long) =
        shop { newOrder(u, kind, item, "测试单", 25.0, 30.0, points, 0, "wxpay", 1, "") }
    private fun openGrid(label: String) { open(); click("我的"); tap(label) }
    /**
     * Waiting for 创作 after pressing back proves the app has left the sub-page.
     */
    private fun back() { rule.onNodeWithContentDescription("返回").performClick(); see("创作") }
    /**
     * Moves Robolectric's main-looper clock forward without sleeping, so delayed posts such as
     * payment polling come due at once.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun walletShowsBalancePointLogAndOrders() {
        val u = signedIn("wen")
        shop { credit(u, 520, "checkin", "每日签到（连续 1 天）") }
        val o = order(u, "gift", "g-new", 1200)
        // The 520 credited above is the whole balance, because the gift order is never paid.
        openGrid("钱包"); see("520")
        click("明细"); see("每日签到（连续 1 天）"); see("+520")
        click("订单"); see("待支付"); rule.onNode(hasText(o.orderNo, substring = true)).assertExists()
        back()
    }

    @Test fun rechargeCardAndGiftOrdersShowTheirCodeOrLinkAndWait() {
        val u = signedIn("xia"); openGrid("钱包"); see("¥30")
        click("¥30"); see("选择支付方式"); click("微信支付")
        see("扫码支付"); see("等待支付结果…"); rule.onNodeWithContentDescription("支付二维码").assertExists()
        click("取消支付"); gone("扫码支付")
        click("月卡"); click("¥25"); click("支付宝"); see("打开支付宝支付")
        val url = shop { orders.values.last().payUrl }
        rule.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.data?.toString() == url }
        click("取消支付"); click("礼包"); click("¥6"); click("微信支付"); see("等待支付结果…")
        click("取消支付"); gone("扫码支付")
        assertEquals(listOf("recharge", "monthcard", "gift"), shop { orders.values.filter { it.userId == u.id && it.status == "pending" }.map { it.kind } })
        back()
    }

    @Test fun checkinOnceADayThenClaimTheMonthCard() {
        val u = signedIn("yan"); pay(order(u, "monthcard", "mc-basic", 300))
        openGrid("钱包"); see("300")
        // Check-in adds 10 to the month card's 300; the month card claim below then adds 100, for
        // 410.
        click("签到"); click("签到领取"); see("签到成功，获得 10 灵汐"); see("今日已签到"); see("已连续签到 1 天"); see("✓${LocalDate.now().dayOfMonth}")
        click("今日已签到"); see("今天已经签到过了，明天再来吧")
        click("月卡"); click("领取今日月卡灵汐"); see("领取成功"); see("410")
        back()
    }

    @Test fun levelShowsProgressBenefitsAndTodaysDetail() {
        val u = signedIn("zoe")
        // Writes today's check-in straight into the map, so today counts as checked in without
        // going through the UI.
        shop { checkins[u.id] = java.util.TreeMap(mapOf(LocalDate.now() to 10L)) }
        pay(order(u, "recharge", "t30", 3000)) // ¥25 paid: 250 exp, with the check-in's 5 → Lv.3
        // The total of 255 is the order's 250 plus the check-in's 5; within Lv.3 that shows as 55
        // of 100.
        openGrid("等级"); see("Lv.3"); see("经验 55 / 100 · 总经验 255 · 排名第 1")
        see("每日 3 次 · 每部 1 次"); see("今日经验"); see("+250"); see("活跃 0 / 10")
        back()
    }

    @Test fun inviteCodeCountsWhoSignsUpWithItAndCopiesAndShares() {
        val u = user("amy", "pass-123")
        // The code is built here the same way the invite page shows it, so the sign-up below can
        // use it.
        val code = "SY${u.uid}"
        launch().use {
            click("注册"); see("邮箱")
            type("账号", "cal"); type("密码", "secret-1"); type("邀请码来自其他用户", code); type("邮箱", "cal@x.dev")
            click("发送验证码"); type("验证码", codeFor("cal@x.dev"))
            click("创建账号"); see("创作")
        }
        pay(order(synchronized(store) { store.byName("cal")!! }, "recharge", "t6", 600))
        // Clears cal's session from the sign-up so that amy can sign in on a fresh launch.
        session.clearAuth()
        scenario = launch(); signIn("amy", "pass-123"); see("创作"); click("我的"); tap("邀请好友")
        see("已邀请 1 人 · 付费 1 人 · 获得经验 70"); see("cal")
        see(code); click("复制邀请码"); see("邀请码已复制")
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("分享给好友")
        // Sharing starts a chooser; the intent to share travels inside it as EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("${backend.baseUrl}/invite/$code"))
        back()
    }

    // ---- the rules, through ShopViewModel against the stand-in ----
    private val repo by lazy { Harness.useServer(backend.baseUrl); Repository(session, ApiClient(session)) }
    private fun until(seconds: Long = 0, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Passing seconds > 0 moves virtual time forward each round; passing 0 runs only what is
        // already due. The 10 ms sleep gives the HTTP threads time to answer. The 30 s limit is
        // wall-clock time, and the last assert fails with "timed out" if ok() is still false.
        while (!ok() && System.currentTimeMillis() < end) { if (seconds > 0) later(seconds) else shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue("timed out", ok())
    }
    /**
     * Waits until loading has finished and the tiers have arrived, so a test can pick a tier right
     * away.
     */
    private fun vm() = ShopViewModel(repo).also { vm -> until { !vm.loading && vm.tiers.isNotEmpty() } }

    @Test fun pollingRunsOutUnpaidButEndsPaidOnceTestCodePays() {
        signedIn("bo"); val vm = vm()
        vm.recharge(vm.tiers.first { it.id == "t30" }, "wxpay"); until { vm.payDialog?.order != null }
        assertTrue(vm.payDialog!!.polling)
        until(3) { vm.payDialog?.polling == false }
        assertEquals(false to 0L, vm.payDialog!!.paid to vm.wallet.points)
        assertEquals("pending", shop { orders.values.last().status })
        vm.dismissPay()
        vm.buyGift(vm.gifts.first(), "alipay"); until { vm.payDialog?.order != null }
        pay(shop { orders.values.last() })
        until(3) { vm.payDialog?.paid == true }
        assertEquals(1200L to "支付成功", vm.wallet.points to vm.info)
        assertEquals(false, vm.payDialog!!.polling)
    }

    @Test fun oneCheckinADayAndTheStreakCountsUnbrokenDays() {
        val u = signedIn("cy")
        val today = LocalDate.now()
        // Yesterday and the day before are unbroken; three days ago is missing, so the day four
        // days back does not count. The streak is 2, with no check-in today.
        shop { checkins[u.id] = java.util.TreeMap(mapOf(today.minusDays(1) to 10L, today.minusDays(2) to 10L, today.minusDays(4) to 10L)) }
        val vm = vm()
        assertEquals(2 to false, vm.checkin!!.status.streak to vm.checkin!!.status.checkedToday)
        vm.doCheckin(); until { vm.checkin?.status?.checkedToday == true }
        // The expected amounts fit 10 per streak day: day 1 gives 10 in the UI test, day 3 gives
        // 30 here, and after a streak of 1 the next check-in gives 20.
        assertEquals(3 to 30L, vm.checkin!!.status.streak to u.points)
        assertEquals("签到成功，获得 30 灵汐", vm.info)
        vm.doCheckin(); until { vm.error.isNotEmpty() }
        assertEquals("今天已经签到过了，明天再来吧" to 30L, vm.error to u.points)
        // Removing yesterday breaks the run, so a fresh view model sees a streak of only today.
        shop { checkins[u.id]!!.remove(today.minusDays(1)) }
        val again = vm()
        assertEquals(1 to 20, again.checkin!!.status.streak to again.checkin!!.status.nextPoints)
    }
}
