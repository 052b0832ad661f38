/*
 * Tests random match chat against a test backend. MatchTest drives the app from 我的 → 心动匹配, while
 * the peer acts through backend functions such as joinMatch, sendMatch, typingMatch and leaveMatch
 * called inside st. What the peer's app would be told is read from match.streams, the events
 * queued per user id. MatchRulesTest instead calls SocialRepository as each user in turn by saving
 * that user's token into the shared session before each call. Both build on ChatBase for users,
 * waiting and launching.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import backend.UserRec
import backend.activeMatch
import backend.joinMatch
import backend.leaveMatch
import backend.match
import backend.sendMatch
import backend.typingMatch
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.SocialRepository
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Random match chat, from the app's start against the stand-in; the peer acts through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatchTest : ChatBase() {
    override fun effects() = onMainThread()
    /**
     * Creates a user with password pass-123 and sets the gender on the returned record, defaulting
     * to "female".
     */
    private fun peer(name: String, gender: String = "female") = user(name, "pass-123").also { st { it.gender = gender } }
    /**
     * The peer queues first with no gender or region preference, and me joins second, so me's join
     * finds the peer waiting. The !! fails the test if no active match resulted.
     */
    private fun matched(me: UserRec, p: UserRec) = st { joinMatch(p, "any", "any"); joinMatch(me, "any", "any"); activeMatch(me.id)!! }
    /**
     * True once any queued event for u has this type; the stored value's string form keeps its
     * quotes, so the type is compared wrapped in them.
     */
    private fun told(u: UserRec, type: String) = st { match.streams[u.id].orEmpty().any { it["type"].toString() == "\"$type\"" } }
    private fun openMatch() { click("我的"); click("心动匹配") }
    /**
     * Presses back and waits for 创作, so the match page has closed onto the main screen before the
     * scenario is closed.
     */
    private fun back(s: ActivityScenario<MainActivity>) { s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("创作") }
    private fun input(text: String) = Harness.step(rule, "edit:$text")

    /**
     * amy is male at 31.23, 121.47 and lin female at 31.3, 121.5. amy's first request for 女生
     * reaches the waiting map as "female" and is cancelled. lin then waits for a male in the same
     * city. amy starts again with region 同城 and pairs with her: lin is told match_found, and the
     * session's b is amy's id.
     */
    @Test fun chooseGenderAndRegionQueueCancelThenAWaitingUserMatches() {
        val me = signedIn("amy").also { st { it.gender = "male"; it.lat = 31.23; it.lng = 121.47 } }
        val lin = peer("lin").also { st { it.lat = 31.3; it.lng = 121.5 } }
        open().use { s ->
            openMatch(); see("想匹配：不限"); click("想匹配：不限"); click("女生"); click("确认匹配")
            see("正在为你寻找匹配对象…"); assertEquals("female", st { match.waiting[me.id]?.gender })
            // Waiting until the map is empty ensures the cancel reached the server before lin
            // joins, so amy's old request cannot pair with her.
            click("取消匹配"); see("开始匹配"); wait { st { match.waiting.isEmpty() } }
            st { joinMatch(lin, "male", "city") }
            click("地区：不限"); click("同城"); see("地区：同城")
            click("开始匹配"); click("确认匹配"); see("会话已建立，可发送消息"); see("lin")
            assertTrue(told(lin, "match_found") && st { activeMatch(lin.id)?.b } == me.id)
            click("结束"); see("开始匹配"); back(s)
        }
    }

    /**
     * A text message sends both a typing and a message event to lin. An image is produced by
     * registering 64 bytes under a file uri and answering the picker's started activity with it;
     * the upload shows as a message starting with [img]/uploads/. Then 你好 is recalled, and lin
     * types, sends and leaves through backend calls, each shown live.
     */
    @Test fun chatTextImageRecallTypingAndLiveMessages() {
        val me = signedIn("bob"); val lin = peer("lin")
        val m = matched(me, lin)
        open().use { s ->
            openMatch(); see("会话已建立，可发送消息")
            input("你好"); click("发送"); see("你好"); wait { told(lin, "match_typing") && told(lin, "match_message") }
            val uri = Uri.parse("file:///sdcard/pic.png")
            s.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { i -> i.toByte() })) }
            // waitForIdle lets the picker launch be recorded before the activity shadow reads
            // nextStartedActivityForResult.
            rule.onNodeWithContentDescription("更多").performClick(); click("图片"); rule.waitForIdle()
            s.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
            wait { st { m.messages.any { it.content.startsWith("[img]/uploads/") } } }
            rule.onNodeWithText("你好").performSemanticsAction(SemanticsActions.OnLongClick); click("撤回"); see("消息已撤回")
            // 你好 was sent before the image, so the first message's recalled flag shows the recall
            // hit that message.
            assertTrue(st { m.messages.first().recalled })
            st { typingMatch(lin, m) }; see("对方正在输入…")
            st { sendMatch(lin, m, "晚上好") }; see("晚上好")
            st { leaveMatch(lin, m) }; see("对方已结束本次会话")
            click("返回"); see("开始匹配"); back(s)
        }
    }

    /**
     * 关注 must record a follow from me to lin. 举报 must store a report with lin's id as target and
     * "match" as scene. 主页 opens lin's profile by uid, and back returns to the live session. 结束
     * sends match_left to lin and sets the session's status to ended.
     */
    @Test fun followReportOpenProfileThenLeave() {
        val me = signedIn("cat"); val lin = peer("lin")
        val m = matched(me, lin)
        open().use { s ->
            openMatch(); see("会话已建立，可发送消息")
            click("关注"); see("已关注对方"); assertTrue(st { social.follows(me.id, lin.id) })
            click("举报"); wait { st { social.reports.any { it["targetUserId"].toString() == "${lin.id}" && it["scene"].toString() == "\"match\"" } } }
            click("主页"); see("UID ${lin.uid}") // the peer's profile
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("会话已建立，可发送消息")
            click("结束"); see("开始匹配"); wait { told(lin, "match_left") }
            assertEquals("ended", st { m.status }); back(s)
        }
    }

    /**
     * lin sends a line and leaves before launch, so the match page opens idle. 历史 lists the ended
     * session under lin's name with that last line. Reopening it shows the ended banner and the
     * message.
     */
    @Test fun historyListsPastMatchesAndReopensOne() {
        val me = signedIn("dan"); val lin = peer("lin")
        val m = matched(me, lin)
        st { sendMatch(lin, m, "上次聊到哪了"); leaveMatch(lin, m) }
        open().use { s ->
            openMatch(); see("开始匹配"); click("历史"); see("lin · 已结束"); see("上次聊到哪了")
            click("lin · 已结束"); see("对方已结束本次会话"); see("上次聊到哪了")
            click("返回"); see("开始匹配"); back(s)
        }
    }
}

/** The rules under the jobs, through the app's SocialRepository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatchRulesTest : ChatBase() {
    /**
     * Lazy so the server URL is set before the ApiClient is built; every request carries whichever
     * token act saved last.
     */
    private val social by lazy { Harness.useServer(backend.baseUrl); SocialRepository(ApiClient(session)) }
    /**
     * Issues a fresh token for u and saves it into the shared session, then runs the suspend block
     * with runBlocking. Consecutive calls therefore switch the acting user, and any ApiException
     * reaches the caller.
     */
    private fun <T> act(u: UserRec, f: suspend SocialRepository.() -> T): T { session.saveAuth(st { issueToken(u) }, null); return runBlocking { social.f() } }
    private fun at(name: String, gender: String, lat: Double, lng: Double) = user(name, "pass-123").also { st { it.gender = gender; it.lat = lat; it.lng = lng } }

    /**
     * amy, a woman, queues for a man in her city. bob, a man at 39.9, 116.4, is too far for her,
     * so he waits too and the queue holds 2. dee, a woman open to anyone, is refused by amy, who
     * wants a man, and pairs with bob. cid, a man at 31.3, 121.5 who wants a woman, suits amy both
     * ways; her peer label reads 女 and her state turns matched.
     */
    @Test fun pairingTakesTheLongestWaiterBothAccept() {
        val amy = at("amy", "female", 31.23, 121.47); val bob = at("bob", "male", 39.9, 116.4)
        val cid = at("cid", "male", 31.3, 121.5); val dee = at("dee", "female", 31.2, 121.4)
        assertEquals("waiting", act(amy) { matchJoin("male", "city") }.status)
        assertEquals(2L, act(bob) { matchJoin("any") }.waiting)             // amy wants a man nearby: bob is far
        val found = act(dee) { matchJoin("any") }                          // amy wants a man: dee meets bob
        assertEquals("matched" to "bob", found.status to found.session?.peer?.username)
        val second = act(cid) { matchJoin("female") }
        assertEquals("amy" to "女", second.session?.peer?.let { it.username to it.genderLabel })
        assertEquals("matched", act(amy) { matchState() }.status)
    }

    /**
     * Both users sit at 0, 0, and bob queues so amy's join returns the session. amy's message is
     * fromMe only on her side. bob's recall of it changes nothing, while amy's own recall empties
     * the content, sets recalled and makes the session's last message 消息已撤回. After bob leaves, amy
     * is idle, her history holds one ended session, and a further send fails with 400 and 会话已结束.
     */
    @Test fun recallIsTheSendersAndLeavingEndsTheSessionForBoth() {
        val amy = at("amy", "female", 0.0, 0.0); val bob = at("bob", "male", 0.0, 0.0)
        st { joinMatch(bob, "any", "any") }
        val s = act(amy) { matchJoin("any") }.session!!
        val sent = act(amy) { matchSend(s.id, "在吗") }.message!!
        assertTrue(sent.fromMe && !act(bob) { matchSession(s.id) }.messages.single().fromMe)
        act(bob) { matchRecall(sent.id) }
        assertEquals("在吗", act(amy) { matchSession(s.id) }.messages.single().content)
        act(amy) { matchRecall(sent.id) }
        val after = act(bob) { matchSession(s.id) }
        assertEquals(Triple("", true, "消息已撤回"), after.messages.single().let { Triple(it.content, it.recalled, after.session.lastMessage) })
        act(bob) { matchLeave(s.id) }
        assertEquals("idle" to "ended", act(amy) { matchState().status to matchHistory().sessions.single().status })
        // If the send succeeded, exceptionOrNull is null and the non-null cast throws, failing the
        // test.
        val refused = runCatching { act(amy) { matchSend(s.id, "还在吗") } }.exceptionOrNull() as ApiException
        assertEquals(400 to "会话已结束", refused.status to refused.message)
    }
}
