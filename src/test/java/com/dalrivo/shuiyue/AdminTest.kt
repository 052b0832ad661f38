package com.dalrivo.shuiyue

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import backend.UserRec
import backend.adminState
import backend.obj
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.SessionStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 18: the admin console and its existing pages, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminTest : MainBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Signs in [name] as an admin and opens the console from the settings' version row. */
    private fun console(name: String = "boss"): UserRec {
        val u = signedIn(name); synchronized(store) { u.role = "admin" }
        open()
        click("我的"); tap("设置"); see("线路"); tap("当前版本"); see("运行概览")
        return u
    }
    private fun drawer() { rule.onAllNodes(hasClickAction()).onFirst().performClick(); see("退出管理登录") }
    private fun page(label: String) { drawer(); tap(label) }
    private fun refresh() = rule.onAllNodes(hasClickAction())[1].performClick() // the console's reload, beside close
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun dump(body: () -> Unit) = try { body() } catch (e: Throwable) { println("TREE " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(100)); throw e }
    private fun only(show: String, hide: String) = rule.waitUntil(10_000) { shown(show) && !shown(hide) } // after the debounced reload
    private fun seeIn(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun consoleSignsOutSignsInOnItsFormAndShowsThePlainUsersRefusal() {
        console(); synchronized(store) { store.createUser("pleb", "pass-456", "", "pleb@x.dev") }
        drawer(); click("退出管理登录"); see("仅管理员账号可用")
        type("账号", "pleb"); type("密码", "pass-456"); click("登录"); see("需要管理员权限")
        field("账号", "boss"); field("密码", "pass-123"); click("登录"); see("运行概览")
    }

    @Test fun worksSearchFilterEditUnpublishAndDelete() {
        console(); page("作品管理"); see("龙脊山远征")
        rule.onNodeWithText("搜索作品名 / 作者 / 标签").performTextInput("长安"); only("长安不夜", "龙脊山远征")
        click("编辑"); field("name", "长安夜雨"); tap("published"); tap("保存"); gone("published"); see("长安夜雨")
        assertEquals("draft", synchronized(store) { work("长安夜雨").status })
        rule.onNodeWithText("长安").performTextReplacement(""); see("龙脊山远征")
        rule.onAllNodesWithText("草稿").onFirst().performClick(); gone("龙脊山远征"); see("长安夜雨")
        click("操作"); click("删除"); click("确定"); gone("长安夜雨")
        assertTrue(synchronized(store) { store.works.values.none { it.name == "长安夜雨" } })
    }

    @Test fun conversationsListSearchDetailAndDelete() {
        val u = signedIn("reader")
        synchronized(store) {
            store.addMessage(store.newConversation(u, "雨夜长谈"), "user", "你好")
            store.addMessage(store.newConversation(u, "清晨"), "user", "早")
        }
        console(); page("剧情会话"); see("雨夜长谈"); see("清晨")
        rule.onNodeWithText("搜索会话标题").performTextInput("雨夜"); only("雨夜长谈", "清晨")
        click("详情"); seeIn("最近一条：你好"); click("关闭")
        click("删除"); click("确定"); gone("雨夜长谈")
        assertEquals(listOf("清晨"), synchronized(store) { store.conversations.values.map { it.title } })
    }

    @Test fun auditLogsPageAndClientErrorsList() {
        console()
        synchronized(store) {
            adminState(store).clientErrors += obj("id" to 1, "message" to "NullPointerException at Chat", "platform" to "android",
                "version" to "1.0", "device" to "Pixel", "username" to "reader", "createdAt" to 1_700_000_000_000L, "reportText" to "stack…")
        }
        page("错误上报"); see("NullPointerException at Chat"); click("NullPointerException at Chat"); see("stack…"); click("关闭")
        val api = adminApi(); val id = work("雾港旧案").id
        repeat(31) { i -> runBlocking { api.post("/api/admin/apps/$id", buildJsonObject { put("heat", 9000 + i) }) } }
        page("审计日志"); see("共 31 条记录（保留14天）")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("下一页")); see("1 / 2"); click("下一页"); see("2 / 2")
    }

    @Test fun payChannelsAndOrders() = dump {
        val buyer = signedIn("buyer")
        synchronized(store) {
            store.shop.newOrder(buyer, "recharge", "t6", "充值 600 灵汐", 6.0, 6.0, 600, 0, "alipay", 1, backend.baseUrl)
            store.shop.newOrder(buyer, "gift", "g-new", "新手礼包 1200 灵汐", 6.0, 12.0, 1200, 0, "alipay", 1, backend.baseUrl)
        }
        console(); page("支付与订单"); see("新手礼包 1200 灵汐")
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("搜索订单号 / 商品名").performTextInput("充值") }.isSuccess } // the list reloads once on opening; only("充值 600 灵汐", "新手礼包 1200 灵汐")
        click("+ 新增"); field("通道名称", "主通道"); field("接口地址", "https://pay.example.com"); field("商户 PID", "1000")
        field("商户密钥", "k-1234"); tap("添加通道"); see("主通道")
        click("编辑"); field("通道名称", "备用通道"); tap("保存"); see("备用通道")
        click("操作"); click("停用通道"); see("停用")
        click("操作"); click("删除通道"); click("确定"); see("暂无支付通道")
        click("取消"); rule.waitUntil(10_000) { synchronized(store) { store.shop.orders.values.any { it.status == "cancelled" } } }
        refresh(); see("已取消"); click("删除"); rule.waitUntil(10_000) { synchronized(store) { store.shop.orders.size == 1 } }
        refresh(); see("暂无订单")
    }

    @Test fun shopTiersCardsPacksAndPointLogs() = dump {
        console(); page("商城与充值"); see("¥6.00 → 600 分")
        click("新增档位"); field("金额（元）", "12"); field("到账积分", "1300"); tap("保存"); see("¥12.00 → 1300 分")
        rule.onAllNodesWithText("编辑").onFirst().performClick(); field("到账积分", "1400"); tap("保存"); see("¥12.00 → 1400 分")
        assertEquals(12.0 to 1400L, synchronized(store) { store.shop.tiers.first().let { it.price to it.points } })
        rule.onAllNodesWithText("删除").onFirst().performClick(); click("确定"); gone("¥12.00 → 1400 分")
        click("月卡"); see("小月卡"); rule.onAllNodesWithText("编辑").onFirst().performClick(); field("名称", "新月卡"); tap("保存"); see("新月卡")
        click("礼包"); see("1200 分 · ¥6.00"); rule.onAllNodesWithText("编辑").onFirst().performClick(); field("积分数量", "1500"); tap("保存")
        see("1500 分 · ¥6.00")
        synchronized(store) { store.shop.credit(store.byName("boss")!!, 30, "checkin", "签到") }
        click("积分流水"); see("+30")
        assertEquals(listOf("新月卡", "1500"), synchronized(store) { listOf(store.shop.cards.first().name, store.shop.packs.first().points.toString()) })
    }

    private fun adminApi(token: String = synchronized(store) { store.issueToken(store.byName("boss")!!) }) =
        AdminApi(SessionStore(app).apply { baseUrl = backend.baseUrl }, app).also { it.token = token }

    @Test fun aPlainUsersTokenIsRefusedAndUnpublishingHidesAWorkFromTheUserSide() {
        Harness.useServer(backend.baseUrl)
        val plain = signedIn("pleb"); synchronized(store) { store.createUser("boss", "pass-123", "", "boss@x.dev").role = "admin" }
        val refused = runCatching { runBlocking { adminApi(synchronized(store) { store.issueToken(plain) }).get("/api/admin/apps") } }.exceptionOrNull()
        assertEquals("需要管理员权限" to 403, (refused as ApiException).message to refused.status)
        val id = work("月下相逢").id
        runBlocking { adminApi().patch("/api/admin/apps/$id", buildJsonObject { put("status", "draft") }) }
        val repo = (app as DalrivoApp).container.repo
        assertFalse(runBlocking { repo.apps(q = "月下") }.apps.any { it.id == id })
    }
}
