/*
 * Drives the admin console through its UI, and through AdminApi directly for some checks, against
 * the backend at backend.baseUrl. The tests seed and inspect that backend's store. AdminBase
 * supplies the start every console test shares: sign a user in, raise its role to admin in the
 * store, then reach the console through the settings screen. Its other helpers open drawer pages,
 * replace field text and wait for filtered lists to settle. Every read or write of the store is
 * wrapped in synchronized(store), and each test asserts both on what the screen shows and on the
 * store itself.
 */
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

/** The admin console and its existing pages, from the app's start against the stand-in, as its admin. */
abstract class AdminBase : MainBase() {
    /**
     * A getter with no backing field, so each access asks ApplicationProvider for the application
     * of the test that is running now.
     */
    val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Signs in [name] as an admin and opens the console from the settings' version row. */
    fun console(name: String = "boss"): UserRec {
        // The role is raised in the store right after sign-in and before open() launches the app,
        // so the session the console sees already belongs to an admin.
        val u = signedIn(name); synchronized(store) { u.role = "admin" }
        open()
        // The console has no direct route here. It is reached through 我的, then 设置, then the 当前版本
        // row, and 线路 is checked first so the settings screen is up before the row is tapped.
        click("我的"); tap("设置"); see("线路"); tap("当前版本"); see("运行概览")
        return u
    }
    /**
     * Takes the first clickable node on screen as the drawer toggle, so this depends on that
     * button coming first in semantics order. The 退出管理登录 entry confirms the drawer is open.
     */
    fun drawer() { rule.onAllNodes(hasClickAction()).onFirst().performClick(); see("退出管理登录") }
    fun page(label: String) { drawer(); tap(label) }
    fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Checks a filtered list. The hide text only vanishes once the search result replaces the full
     * list, so waiting for both conditions together avoids passing on the unfiltered list.
     */
    fun only(show: String, hide: String) = rule.waitUntil(10_000) { shown(show) && !shown(hide) } // after the debounced reload
    /**
     * Matches by substring, for text embedded in a longer line such as 最近一条：你好 or a figures line.
     */
    fun seeIn(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class AdminSignInTest : AdminBase() {
    /**
     * After signing out from the drawer, the console's own sign-in form refuses pleb, a user with
     * no admin role, and then accepts boss.
     */
    @Test fun consoleSignsOutSignsInOnItsFormAndShowsThePlainUsersRefusal() {
        console(); synchronized(store) { store.createUser("pleb", "pass-456", "", "pleb@x.dev") }
        drawer(); click("退出管理登录"); see("仅管理员账号可用")
        type("账号", "pleb"); type("密码", "pass-456"); click("登录"); see("需要管理员权限")
        // The second attempt replaces the field contents rather than typing into them, so pleb's
        // rejected input does not stay in front of the new values.
        field("账号", "boss"); field("密码", "pass-123"); click("登录"); see("运行概览")
    }
}

@RunWith(RobolectricTestRunner::class)
class AdminConversationsTest : AdminBase() {
    @Test fun conversationsListSearchDetailAndDelete() {
        val u = signedIn("reader")
        synchronized(store) {
            // Each conversation gets one user message, so the detail dialog has a latest message
            // to quote.
            store.addMessage(store.newConversation(u, "雨夜长谈"), "user", "你好")
            store.addMessage(store.newConversation(u, "清晨"), "user", "早")
        }
        console(); page("剧情会话"); see("雨夜长谈"); see("清晨")
        rule.onNodeWithText("搜索会话标题").performTextInput("雨夜"); only("雨夜长谈", "清晨")
        click("详情"); seeIn("最近一条：你好"); click("关闭")
        click("删除"); click("确定"); gone("雨夜长谈")
        // The store must hold only the conversation that was not deleted, which proves the confirm
        // dialog reached the backend.
        assertEquals(listOf("清晨"), synchronized(store) { store.conversations.values.map { it.title } })
    }
}

@RunWith(RobolectricTestRunner::class)
class AdminTest : AdminBase() {
    @Test fun worksSearchFilterEditUnpublishAndDelete() {
        console(); page("作品管理"); see("龙脊山远征")
        rule.onNodeWithText("搜索作品名 / 作者 / 标签").performTextInput("长安"); only("长安不夜", "龙脊山远征")
        // Unchecking published before saving should turn the work into a draft; the line below
        // confirms that status in the store. The published label disappearing shows the edit
        // dialog closed.
        click("编辑"); field("name", "长安夜雨"); tap("published"); tap("保存"); gone("published"); see("长安夜雨")
        assertEquals("draft", synchronized(store) { work("长安夜雨").status })
        // The search field is found by its current text, 长安. Emptying it brings back the full
        // list.
        rule.onNodeWithText("长安").performTextReplacement(""); see("龙脊山远征")
        // The first node reading 草稿 is taken as the draft filter, and afterwards only draft works
        // remain listed.
        rule.onAllNodesWithText("草稿").onFirst().performClick(); gone("龙脊山远征"); see("长安夜雨")
        click("操作"); click("删除"); click("确定"); gone("长安夜雨")
        assertTrue(synchronized(store) { store.works.values.none { it.name == "长安夜雨" } })
    }

    @Test fun savingAWorkUnderReviewWithTheSwitchUntouchedKeepsItUnderReview() {
        synchronized(store) { work("长安不夜").status = "review" }
        console(); page("作品管理"); see("龙脊山远征")
        rule.onNodeWithText("搜索作品名 / 作者 / 标签").performTextInput("长安"); only("长安不夜", "龙脊山远征")
        // Unlike the test above, the published switch is never touched, so the saved status must
        // stay review instead of being derived from the switch.
        click("编辑"); field("name", "长安夜雨"); tap("保存"); gone("published"); see("长安夜雨")
        assertEquals("review", synchronized(store) { work("长安夜雨").status })
    }

    @Test fun auditLogsPageAndClientErrorsList() {
        console()
        synchronized(store) {
            // Seeds one client error report straight into the admin state, with the fields the
            // 错误上报 list and its detail show.
            adminState(store).clientErrors += obj("id" to 1, "message" to "NullPointerException at Chat", "platform" to "android",
                "version" to "1.0", "device" to "Pixel", "username" to "reader", "createdAt" to 1_700_000_000_000L, "reportText" to "stack…")
        }
        page("错误上报"); see("NullPointerException at Chat"); click("NullPointerException at Chat"); see("stack…"); click("关闭")
        val api = adminApi(); val id = work("雾港旧案").id
        // Each POST changes the work's heat through the admin API, producing 31 audit records.
        // With 31 records the pager reads 1 / 2, so the second page must exist.
        repeat(31) { i -> runBlocking { api.post("/api/admin/apps/$id", buildJsonObject { put("heat", 9000 + i) }) } }
        page("审计日志"); see("共 31 条记录（保留14天）")
        // The pager sits below the visible area, so the scrollable list is scrolled to 下一页 before
        // the page counter is read.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("下一页")); see("1 / 2"); click("下一页"); see("2 / 2")
    }

    @Test fun shopTierAddedHereIsWhatTheWalletOffersAndPointLogsList() {
        console(); page("商城与充值"); see("¥6.00 → 600 分")
        click("新增档位"); field("金额（元）", "12"); field("到账积分", "1300"); tap("保存"); see("¥12.00 → 1300 分")
        // The new tier is expected first in store.shop.tiers, with price 12.0 and 1300 points,
        // matching what the form entered.
        assertEquals(12.0 to 1300L, synchronized(store) { store.shop.tiers.first().let { it.price to it.points } })
        // Credits 30 points to boss directly in the store, so the point log page has a +30 entry
        // to show.
        synchronized(store) { store.shop.credit(store.byName("boss")!!, 30, "checkin", "签到") }
        click("积分流水"); see("+30")
    }

    /**
     * The default token is issued for boss each time this is called. It builds a separate AdminApi
     * over its own SessionStore pointed at the backend, so it does not depend on the UI's sign-in.
     */
    private fun adminApi(token: String = synchronized(store) { store.issueToken(store.byName("boss")!!) }) =
        AdminApi(SessionStore(app).apply { baseUrl = backend.baseUrl }, app).also { it.token = token }

    @Test fun aPlainUsersTokenIsRefusedAndUnpublishingHidesAWorkFromTheUserSide() {
        Harness.useServer(backend.baseUrl)
        // This test never calls console(), so the boss admin is created here for adminApi()'s
        // default token.
        val plain = signedIn("pleb"); synchronized(store) { store.createUser("boss", "pass-123", "", "boss@x.dev").role = "admin" }
        // A token belonging to a plain user must make the admin call fail with an ApiException
        // carrying status 403.
        val refused = runCatching { runBlocking { adminApi(synchronized(store) { store.issueToken(plain) }).get("/api/admin/apps") } }.exceptionOrNull()
        assertEquals("需要管理员权限" to 403, (refused as ApiException).message to refused.status)
        val id = work("月下相逢").id
        runBlocking { adminApi().patch("/api/admin/apps/$id", buildJsonObject { put("status", "draft") }) }
        val repo = (app as DalrivoApp).container.repo
        // After the PATCH to draft, the app's own repository search for 月下 must no longer return
        // that work.
        assertFalse(runBlocking { repo.apps(q = "月下") }.apps.any { it.id == id })
    }
}
