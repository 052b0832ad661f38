/*
 * Checks the console's overview, user management and beta list pages through the UI, plus one
 * API-level test showing that a ban reaches sign-in. The UI tests reach the console through
 * AdminBase.console() and then confirm each action in the backend store. Several actions only
 * flash a toast, so until() polls the store under its lock for the real effect.
 */
package com.dalrivo.shuiyue

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.betaUsers
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.admin.adminUserBan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The console's overview, users and beta pages, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminUsersTest : AdminBase() {
    /**
     * Waits up to 10 s for a condition read under the store lock. It is used where the screen only
     * shows a brief toast.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { synchronized(store) { what() } }

    @Test fun overviewShowsTheFiguresCountedFromTheStore() {
        val u = signedIn("reader")
        // One conversation with five user messages, so the messages figure includes them.
        synchronized(store) { store.newConversation(u, "雨夜长谈").also { c -> repeat(5) { store.addMessage(c, "user", "第 $it 句") } } }
        console()
        // The expected figures are counted from the store after console(), because console()
        // itself creates the boss user.
        val (users, msgs) = synchronized(store) { store.users.size to store.conversations.values.sumOf { it.messages.size } }
        see("今日新增"); seeIn("新增 $users · 消息 $msgs")
    }

    @Test fun usersSearchEditRolePasswordConversationsBanAndUnban() {
        val u = signedIn("reader"); synchronized(store) { store.newConversation(u, "雨夜长谈"); store.createUser("pleb", "pass-456", "", "pleb@x.dev") }
        console(); page("用户管理"); see("pleb")
        rule.onNodeWithText("搜索用户名 / 昵称 / 邮箱 / UID").performTextInput("reader"); only("reader", "pleb")
        click("编辑"); field("昵称", "读者甲"); tap("保存"); gone("编辑用户"); see("读者甲")
        // The toast is also waited on until it is gone, so the next step's check cannot match a
        // toast left over from this one.
        click("更多"); click("设为管理员"); until { u.role == "admin" }; see("已设为管理员"); gone("已设为管理员")
        // The new password is confirmed with checkPassword in the store, not by a sign-in.
        click("更多"); click("重置密码"); field("新密码", "new-pass9"); tap("保存"); until { store.checkPassword(u, "new-pass9") }; see("密码已重置"); gone("密码已重置")
        click("更多"); click("查看会话"); seeIn("雨夜长谈 · 0 条"); click("关闭")
        // Banning flips the row's button to 解封 and the user's status to banned. Unbanning flips
        // both back.
        click("封禁"); see("解封"); assertEquals("banned", synchronized(store) { u.status })
        click("解封"); see("封禁"); assertEquals("active", synchronized(store) { u.status })
    }

    @Test fun betaListAddAndRemove() {
        console(); val t = synchronized(store) { store.createUser("tester", "pass-456", "测试员", "t@x.dev") }
        page("内测名单"); see("还没有内测账号"); see("测试员")
        // Adds the first listed candidate; the assertion below shows that this must be tester.
        rule.onAllNodesWithText("加入内测").onFirst().performClick(); see("移出")
        assertEquals(setOf(t.id), synchronized(store) { betaUsers(store).toSet() })
        click("移出"); see("还没有内测账号"); until { betaUsers(store).isEmpty() }
    }

    /** The rule: a ban from the console ends the user's session and their sign-in answers "banned" until the unban. */
    @Test fun aBanReachesSignIn() {
        Harness.useServer(backend.baseUrl)
        val boss = signedIn("boss"); val hal = user("hal", "pass-123")
        // hal's token is issued before the ban, so it can be checked afterwards to confirm the ban
        // ended that session.
        val old = synchronized(store) { boss.role = "admin"; store.issueToken(hal) }
        val admin = AdminApi(SessionStore(app).apply { baseUrl = backend.baseUrl }, app).also { it.token = synchronized(store) { store.issueToken(boss) } }
        runBlocking { admin.adminUserBan(hal.id.toString(), "banned", "刷屏") }
        // A repository on the test's own session, separate from the admin API, signs in as hal the
        // way the app would.
        val repo = session.let { Repository(it, ApiClient(it)) }
        val refused = runCatching { runBlocking { repo.login("hal", "pass-123") } }.exceptionOrNull() as ApiException
        // A refused sign-in carries code banned along with its message.
        assertEquals("banned" to "账号已被封禁", refused.code to refused.message)
        assertTrue(synchronized(store) { store.userByToken(old) == null })
        runBlocking { admin.adminUserBan(hal.id.toString(), "active", "") }
        assertEquals("hal", runBlocking { repo.login("hal", "pass-123") }.user?.username)
    }
}
