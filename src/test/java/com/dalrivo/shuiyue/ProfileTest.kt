/*
 * Tests profiles, follow lists and account editing, against a test backend whose store is read and
 * written under its lock. ProfileTest adds helpers that create users and follows straight in the
 * store and poll store state for up to 30 seconds. It keeps its own scenario, filled only by
 * start. It covers the own and another user's profile, a paged follower list, account editing
 * through to logout, and follow counts and the old-password check through SocialRepository and
 * Repository directly. OwnProfileRouteTest checks that one's own name on a work leads to the own
 * profile.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import backend.UserRec
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SocialRepository
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Profiles, follow lists and account editing, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : MainBase() {
    /**
     * Separate from MainBase's scenario: only start fills it, and closeOwn closes it.
     */
    private var sc: ActivityScenario<MainActivity>? = null
    @After fun closeOwn() { sc?.close() }
    private fun start() { Harness.useServer(backend.baseUrl); sc = ActivityScenario.launch(MainActivity::class.java); see("创作") }
    /**
     * The nickname is the name in upper case, so users made here appear as BOB, DAN or FAN01.
     */
    private fun user(name: String) = synchronized(store) { store.createUser(name, "pass-123", name.uppercase(), "$name@x.dev") }
    private fun follow(from: UserRec, to: UserRec) = synchronized(store) { store.social.follow(from.id, to.id) }
    /**
     * Evaluates the condition under the store lock on each retry, for up to 30 seconds.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { synchronized(store) { what() } }
    /**
     * onNodeWithContentDescription fails if several nodes are described 返回.
     */
    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /**
     * bob follows amy, and amy favourites 雾港旧案 and owns 青石巷, so her page shows both works and 粉丝
     * 1. 分享主页's text must end with /#/u/ and her id. 粉丝 lists BOB, and 关注 is empty since amy
     * follows nobody.
     */
    @Test fun ownProfileShowsWorksFavouritesStatsShareAndFollowLists() {
        val me = signedIn("amy", "艾米"); favourite(me, "雾港旧案"); follow(user("bob"), me)
        synchronized(store) { store.newWork(me, "青石巷") }
        open(); click("我的"); see("UID ${me.uid}"); click("我的主页") // 我的主页 opens the own id once loaded
        see("我的收藏"); see("UID ${me.uid}"); see("青石巷"); see("雾港旧案")
        // Both matchers apply to one node, so the stat's label and its count must sit in the same
        // merged node.
        rule.onNode(hasText("粉丝") and hasText("1")).assertExists()
        click("分享主页")
        // The inner intent is read from EXTRA_INTENT of the started activity, where
        // Intent.createChooser places it.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/#/u/${me.id}"))
        click("粉丝"); see("BOB"); back()
        click("关注"); see("还没有关注任何人")
    }

    /**
     * Drafting all seeded works leaves DAN's 青石巷 as the only listed work, so his name can be
     * tapped. Following shows 已关注 and 粉丝 1 and reaches the store, and unfollowing drops it to 0. A
     * report with reason 刷屏 must be stored, 私信 opens a chat recognised by its 表情 button, and 青石巷
     * opens the work.
     */
    @Test fun otherProfileFollowUnfollowReportDmAndWork() {
        val me = signedIn("cy"); val dan = user("dan")
        synchronized(store) { store.works.values.forEach { it.status = "draft" }; store.newWork(dan, "青石巷") }
        open(); click("DAN")                                     // the work's author in the explore list
        see("发布的作品 · 1")
        // Index 1 takes the second node labelled 关注, the follow button.
        rule.onAllNodesWithText("关注")[1].performClick(); see("已关注")
        rule.onNode(hasText("粉丝") and hasText("1")).assertExists()
        until { store.social.follows(me.id, dan.id) }
        click("已关注"); rule.waitUntil(30_000) { rule.onAllNodes(hasText("粉丝") and hasText("0")).fetchSemanticsNodes().isNotEmpty() }
        until { !store.social.follows(me.id, dan.id) }
        click("举报"); type("举报理由（可选）", "刷屏"); click("提交")
        until { store.social.reports.any { it["targetUserId"].toString() == "${dan.id}" && it["reason"].toString() == "\"刷屏\"" } }
        click("私信"); rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("表情").fetchSemanticsNodes().isNotEmpty() }; back() // the DM chat
        see("青石巷"); click("青石巷"); see("开始聊天")
    }

    /**
     * Twenty-five fans, fan01 to fan25 with %02d padding, follow eve in order. The first page
     * shows 25 人 and FAN25 but not FAN01. 加载更多 fetches the rest and disappears once nothing
     * remains, after which FAN01 opens that user's profile.
     */
    @Test fun followListPagesThroughAndOpensAUser() {
        val me = signedIn("eve")
        val fans = (1..25).map { user("fan%02d".format(it)) }.onEach { follow(it, me) }
        open(); click("我的"); see("UID ${me.uid}"); click("粉丝"); see("25 人"); see("FAN25") // 粉丝 opens the own id once loaded
        assertFalse(shown("FAN01"))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多")); click("加载更多"); gone("加载更多")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("FAN01")); click("FAN01")
        see("UID ${fans[0].uid}")
    }

    /**
     * 女 saves gender as "female", and the nickname, email and enabled security question are
     * checked on the store record. The password change from pass-123 to pass-456 is polled in the
     * store. The avatar upload must give a /uploads/ url that the session's user shares. Logout
     * lands on sign-in, where back finishes the activity, leaving no signed-in screen below it.
     */
    @Test fun accountEditingThenLogoutClearsTheBackStack() {
        val me = signedIn("fay"); start(); click("我的"); click("个人资料")
        click("昵称"); rule.onNodeWithText("新昵称").performTextReplacement("小菲"); click("女"); click("保存"); see("资料已保存")
        click("邮箱"); rule.onNodeWithText("新邮箱").performTextReplacement("fay@new.dev"); click("保存"); see("邮箱已更新")
        // onNode expects exactly one toggleable node on the security form; clicking it enables the
        // question.
        click("安全问题"); type("问题", "小学在哪"); type("答案", "江南"); rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        click("保存"); see("安全问题已保存")
        synchronized(store) {
            assertEquals(listOf("小菲", "female", "fay@new.dev"), listOf(me.nickname, me.gender, me.email))
            assertTrue(me.securityEnabled && store.checkSecurityAnswer(me, "江南"))
        }
        click("修改密码"); type("原密码", "pass-123"); type("新密码", "pass-456"); click("确认修改"); see("密码已修改")
        until { store.checkPassword(me, "pass-456") }
        // The picker's answer handed in as Robolectric records it: a content uri with some bytes.
        val pic = Uri.parse("content://pics/me.png")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(pic, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        click("更换头像")
        sc!!.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(pic))
        }
        see("头像已更新"); until { me.avatarUrl.startsWith("/uploads/") }
        assertEquals(me.avatarUrl, session.user.value?.avatarUrl)
        click("退出登录"); see("进入水月")
        sc!!.onActivity { a -> a.onBackPressedDispatcher.onBackPressed(); assertTrue(a.isFinishing) }
    }

    /**
     * Following ida gives her 1 follower, gives me 1 following, lists me as her only follower and
     * marks the relation as following. Unfollowing returns both counts to 0. A wrong old password
     * fails with 原密码错误, and both the stored password and the session token are unchanged.
     */
    @Test fun followCountsChangeOnBothSidesAndWrongOldPasswordIsRefused() = runBlocking {
        val me = signedIn("hal"); val ida = user("ida"); Harness.useServer(backend.baseUrl)
        val social = SocialRepository(ApiClient(session)); val repo = Repository(session, ApiClient(session))
        val on = social.follow(ida.id)
        assertTrue(on.following); assertEquals(1L, on.stats.followers)
        assertEquals(1L, social.meStats().following)
        assertEquals(listOf(me.id), social.followers(ida.id).users.map { it.id })
        assertTrue(social.profile(ida.id).relation.following)
        val off = social.unfollow(ida.id)
        assertFalse(off.following); assertEquals(0L, off.stats.followers); assertEquals(0L, social.meStats().following)
        // The token is kept to show that the refused change does not replace or clear it.
        val token = session.token
        val err = runCatching { repo.changePassword("wrong", "pass-999") }.exceptionOrNull()
        assertEquals("原密码错误", err?.message); assertEquals(token, session.token)
        assertTrue(synchronized(store) { store.checkPassword(me, "pass-123") })
    }
}

/**
 * With every seeded work drafted, the user's own 青石巷 is the only one listed. The session holds a
 * User with only id and nickname, so tapping 古斯 as its author must still open the own profile,
 * recognised by 我的收藏 and 编辑资料.
 */
@RunWith(RobolectricTestRunner::class)
class OwnProfileRouteTest : MainBase() {
    @Test fun ownIdOpensTheOwnProfileEvenFromAWork() {
        val me = signedIn("gus", "古斯")
        synchronized(store) { store.works.values.forEach { it.status = "draft" }; store.newWork(me, "青石巷") }
        session.saveAuth(session.token, com.dalrivo.shuiyue.data.User(id = me.id, nickname = "古斯")) // as a sign-in leaves it
        open(); click("古斯"); see("我的收藏"); see("编辑资料")
    }
}
