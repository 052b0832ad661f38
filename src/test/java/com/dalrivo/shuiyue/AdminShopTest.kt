/*
 * Tests the console's pay and shop pages. Pay channels are added, edited, made default, disabled,
 * deleted and tested, and each step's message is dismissed from the error bar. Orders seeded in
 * the store are searched, opened, cancelled and deleted. Shop tiers, month cards and gift packs
 * are edited, and then the wallet must show the new prices. Results are read back from adminState
 * and the shop under the store's lock.
 */
package com.dalrivo.shuiyue

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import backend.PayChannel
import backend.adminState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The console's pay channels and orders, and the shop's edits that the wallet then offers. */
@RunWith(RobolectricTestRunner::class)
class AdminShopTest : AdminBase() {
    /**
     * Scrolls the field into view and replaces its text outright.
     */
    private fun put(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * Clicks the i-th node with that text, counted in semantics order.
     */
    private fun nth(text: String, i: Int) = rule.onAllNodesWithText(text)[i].performClick()
    /** The pay page says each outcome on the app's error bar, which stays over the page's foot until dismissed. */
    private fun said(text: String) { seeIn(text); click("知道了"); gone("知道了") }
    /**
     * Each channel as name, enabled, isDefault and remark, in the map's iteration order.
     */
    private fun channels() = synchronized(store) { adminState(store).channels.values.map { listOf(it.name, it.enabled, it.isDefault, it.remark) } }

    @Test fun payChannelsAddEditSetDefaultDisableDeleteAndTest() {
        console()
        // A default channel is seeded at id 9 before the page loads, so the added channel lists
        // after it.
        synchronized(store) { adminState(store).channels[9] = PayChannel(9).apply { name = "主通道"; apiUrl = "https://pay.a.dev"; key = "k-0000"; isDefault = true } }
        page("支付与订单"); see("主通道")
        click("+ 新增"); put("通道名称", "备用通道"); put("接口地址", "https://pay.b.dev"); put("商户 PID", "2000"); put("商户密钥", "k-1234")
        tap("添加通道"); said("已保存（检测到协议：易支付）"); see("备用通道")
        nth("编辑", 1); put("内部备注", "夜间用"); tap("保存"); said("已保存")
        // The new channel is enabled but not the default.
        assertEquals(listOf("备用通道", true, false, "夜间用"), channels()[1])
        nth("操作", 1); click("设为默认通道"); said("操作成功")
        nth("操作", 1); click("停用通道"); said("操作成功"); see("停用")
        // After the switch, the seeded channel has lost the default and the new one holds it while
        // disabled.
        assertEquals(listOf(listOf("主通道", true, false, ""), listOf("备用通道", false, true, "夜间用")), channels())
        nth("操作", 0); click("删除通道"); click("确定"); said("已删除"); gone("主通道")
        assertEquals("k-1234", synchronized(store) { adminState(store).channels.values.single().key }) // a blank key field kept it
        nth("操作", 0); click("测试通道"); seeIn("未连通") // the stand-in reaches no payment service
    }

    @Test fun ordersListSearchDetailCancelAndDelete() {
        val u = signedIn("buyer")
        val (a, b) = synchronized(store) {
            // Two pending orders for the buyer; b is the one searched for below.
            listOf("600 分", "大月卡").map { store.shop.newOrder(u, "recharge", "t6", it, 6.0, 6.0, 600, 0, "alipay", 1, backend.baseUrl) }
        }
        console(); page("支付与订单"); see("全局订单 · 2"); see("600 分"); see("大月卡")
        // Typing b's order number filters the list down to its row.
        rule.onNodeWithText("搜索订单号 / 商品名").performTextInput(b.orderNo); only("大月卡", "600 分")
        click("大月卡"); seeIn("status：pending"); click("关闭")
        // Status is read under the lock because the server changes it off the test thread.
        click("取消"); rule.waitUntil(10_000) { synchronized(store) { b.status == "cancelled" } }; see("已取消") // the list reloads
        click("删除"); rule.waitUntil(10_000) { synchronized(store) { b.orderNo !in store.shop.orders } }
        // Clearing the search brings a's row back while b's stays gone.
        rule.onNodeWithText(b.orderNo).performTextReplacement(""); see("600 分"); gone("大月卡")
        assertEquals(listOf(a.orderNo), synchronized(store) { store.shop.orders.keys.toList() })
    }

    @Test fun tierEditAndDeleteMonthCardAndGiftPackEditThenTheWalletOffersThem() {
        console(); page("商城与充值"); see("¥6.00 → 600 分")
        // Setting the first tier's credited points to 700 updates its row label.
        nth("编辑", 0); put("到账积分", "700"); tap("保存"); see("¥6.00 → 700 分")
        gone("已更新") // the toast sits over the sheets' buttons
        // Deletes the edited tier, so the wallet below must no longer offer ¥6.
        nth("删除", 0); click("确定"); gone("¥6.00 → 700 分"); gone("已删除")
        click("月卡"); see("小月卡"); nth("编辑", 0); put("售价（元）", "20"); tap("保存"); seeIn("券后 ¥20.00"); gone("已更新")
        click("礼包"); seeIn("1200 分 · ¥6.00"); nth("编辑", 0); put("售价（元）", "8"); tap("保存"); seeIn("1200 分 · ¥8.00")
        // Backs out twice to the app side and opens the wallet, where the deleted ¥6 tier must be
        // absent.
        Espresso.pressBack(); see("线路"); Espresso.pressBack(); tap("钱包"); see("¥30"); assertEquals(false, shown("¥6"))
        // The month card and gift pack tabs show the edited prices.
        click("月卡"); see("¥20"); click("礼包"); see("¥8")
    }
}
