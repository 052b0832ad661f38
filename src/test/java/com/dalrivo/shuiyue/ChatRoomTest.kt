/*
 * Tests public chat rooms in two ways: through the app's screens started by open(), and through
 * Repository and ChatRoomViewModel calls against the same backend. ChatRoomBase adds helpers to
 * enter and leave a room and to read a room's stored messages as plain strings. Leaving matters
 * because the room stream stops only on the room list. The rules tests switch the signed-in user
 * by saving a newly issued token into the shared session before each call. They then check
 * red-packet splits, mention counts, and how stream stop and reconnect behave.
 */
package com.dalrivo.shuiyue

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Store
import backend.chatRooms
import backend.postRoomMessage
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ApiException
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.vm.ChatRoomViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Public chat rooms, from the app's start against the stand-in. */
abstract class ChatRoomBase : ChatBase() {
    /**
     * A getter with no backing field, so each access returns the current test's application.
     */
    val app get() = ApplicationProvider.getApplicationContext<Application>()
    // Idles the main looper first: a condition that reads only the stand-in would not let the app's answers land.
    fun <T> now(f: Store.() -> T): T = shadowOf(Looper.getMainLooper()).idle().let { st(f) }
    /**
     * Each message's content field as text. getValue throws if the room does not exist in the
     * store.
     */
    fun said(room: Int = 1) = now { chatRooms.rooms.getValue(room).messages.map { it["content"]!!.jsonPrimitive.content } }
    fun desc(d: String) = rule.onNodeWithContentDescription(d).performClick()
    fun rooms() { click("我的"); rule.onAllNodesWithText("聊天室").onFirst().performClick() } // the 我的 grid's, not the closed drawer's
    /**
     * The red-packet control may show as text or as a content description, so either one counts as
     * the room being entered.
     */
    fun enter() { rooms(); see("水月大厅"); click("水月大厅"); wait { shown("发红包") || rule.onAllNodesWithContentDescription("发红包").fetchSemanticsNodes().isNotEmpty() } }
    fun leave() { desc("返回"); see("水月大厅") } // back on the quiet room list: the stream stops

    /** Types into the input bar's field (an EditText, so emoji show as pictures). */
    fun input(text: String) = Harness.step(rule, "edit:$text")
}

@RunWith(RobolectricTestRunner::class)
class ChatRoomTest : ChatRoomBase() {
    @Test fun sendTextWithEmojiAnImageAndAVoiceThenPlayAndTranscribeIt() {
        signedIn("ann")
        open().use { s ->
            enter()
            // The private-use character typed in the input must be sent as the token [qq:e100].
            input("你好\uE000"); click("发送"); wait { "你好[qq:e100]" in said() }
            val uri = Uri.parse("file:///sdcard/picked.png")
            // The same picker pattern as AgentTest.pick: register the stream, open the picker from
            // the menu, idle, then deliver RESULT_OK with the uri.
            s.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { i -> i.toByte() })) }
            desc("更多"); click("图片"); rule.waitForIdle()
            s.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
            wait { said().any { it.startsWith("[img]/uploads/") } }

            // The audio permission is granted before 语音 is pressed, so recording starts without a
            // permission prompt.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            desc("语音")
            val t0 = System.currentTimeMillis()
            rule.onNodeWithText("按住 说话").performTouchInput { down(center) }; see("松开发送")
            // Robolectric's recorder writes nothing: the file it was told to write gets a voice's bytes.
            (t0..System.currentTimeMillis()).forEach { File(app.cacheDir, "rec-$it.m4a").writeBytes(ByteArray(2000)) }
            rule.onNodeWithText("松开发送").performTouchInput { up() }
            // A voice message is stored as [audio], an uploaded .m4a path under room-, then |1 and
            // [/audio].
            wait { said().any { Regex("""^\[audio]/uploads/room-\d+-\w+\.m4a\|1\[/audio]$""").matches(it) } }

            // Every source the media player opens reports a length of 1000 ms, so playback shows
            // 1″.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
            click("1″"); see("播放中 1″")
            // The transcription shows the byte count, 2000, which is the size written above.
            click("转文字"); wait { shown("（2000 字节）") }; see("收起")
            leave()
        }
    }

    @Test fun sendARedPacketThenClaimItPointsMove() {
        val ann = signedIn("ann"); st { ann.points = 100 }
        open().use {
            enter(); desc("发红包")
            type("积分总额", "30"); type("红包个数", "1"); click("塞进红包")
            // Sending takes the 30 points at once, so 100 becomes 70.
            see("领取"); see("30 积分 · 已领 0/1"); assertEquals(70L, st { ann.points }) // the card shows its amount at once
            click("领取"); see("已领取"); see("你领到 30 积分")
            // ann claims her own one-share packet and gets all 30 back, returning to 100.
            assertEquals(100L, st { ann.points })
            leave()
        }
    }

    @Test fun mentionShowsUnreadToTheMentionedUserAndEnteringReadsIt() {
        signedIn("ann"); val bob = user("bob", "pass-123")
        st { postRoomMessage(bob, 1, "大家好") }
        open().use {
            enter(); see("大家好")
            rule.onNodeWithText("大家好").performTouchInput { longClick() }; click("@TA"); Harness.step(rule, "edit:你好"); click("发送")
            // @TA inserts @bob into the input, and the typed text follows it.
            wait { "@bob 你好" in said() } // typed after the @name that @TA put in the input
            leave()
        }
        // Switches the session to bob, so the second launch sees the room as the mentioned user.
        session.saveAuth(st { issueToken(bob) }, null)
        open().use {
            // The room list shows @1 for bob's unread mention before he enters.
            rooms(); see("@1")
            click("水月大厅"); see("有 1 条消息@了你")
            wait { now { chatRooms.mentions.single().readAt } > 0 }
            leave()
        }
    }

    @Test fun aSendersAvatarOpensTheirProfile() {
        signedIn("ann"); val bob = user("bob", "pass-123")
        st { postRoomMessage(bob, 1, "大家好") }
        open().use {
            // Clicking the node reading b opens that sender's profile, which shows bob's UID.
            enter(); see("大家好"); click("b"); see("UID ${bob.uid}") // bob's profile
            desc("返回"); see("大家好"); leave()
        }
    }

    @Test fun translateRunsWholeAndShowsTheOriginalWhenNothingIsTranslated() {
        signedIn("ann"); val bob = user("bob", "pass-123")
        st { postRoomMessage(bob, 1, "大家好") }
        open().use {
            enter(); see("大家好")
            rule.onNodeWithText("大家好").performTouchInput { longClick() }; click("翻译")
            // The original and its translation read the same, so two nodes show 大家好.
            wait { rule.onAllNodesWithText("大家好").fetchSemanticsNodes().size == 2 }
            leave()
        }
    }
}

/** The rules under the jobs: red-packet split and one claim each, unread @ counts, the stream's fallback, reconnect and red packets. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomRulesTest : ChatBase() {
    /**
     * Lazy, so Harness is pointed at the backend before the session is first used.
     */
    private val s by lazy { Harness.useServer(backend.baseUrl); session }
    private val repo by lazy { Repository(s, ApiClient(s)) }
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", ok())
    }
    /**
     * Creates the user and makes it the signed-in one by saving a token issued for it.
     */
    private fun asUser(name: String) = user(name, "pass-123").also { s.saveAuth(st { issueToken(it) }, null) }
    /**
     * Returns the ApiException's message, or an empty string when the call succeeds.
     */
    private fun refused(f: suspend () -> Unit): String = try { runBlocking { f() }; "" } catch (e: ApiException) { e.message.orEmpty() }

    @Test fun aPacketSplitsItsWholeTotalAmongItsClaimersOnceEach() {
        val ann = asUser("ann"); st { ann.points = 100 }
        // 10 points split into 3 shares; ann goes from 100 to 90.
        val id = runBlocking { repo.sendChatRedPacket(1, 10, 3) }.redPacket!!.id
        assertEquals(90L, st { ann.points })
        // Each of the three claimers is signed in before claiming, so each takes one share.
        val amounts = listOf(ann, asUser("bob"), asUser("cy")).map { u ->
            s.saveAuth(st { issueToken(u) }, null); runBlocking { repo.claimRedPacket(id) }.amount
        }
        // The shares use up the whole total of 10, and none is below 1.
        assertEquals(10, amounts.sum()); assertTrue(amounts.all { it >= 1 })
        // ann ends with 90 plus her own share, and bob holds exactly his share.
        assertEquals(listOf(100L - 10 + amounts[0], amounts[1].toLong()), st { listOf(ann.points, users.values.first { it.username == "bob" }.points) })
        assertEquals("你已经领过这个红包了", refused { repo.claimRedPacket(id) })
        // dan is a fourth claimer after all three shares are gone, so the packet is reported as
        // used up.
        asUser("dan"); assertEquals("红包已领完", refused { repo.claimRedPacket(id) })
        // The session is still dan's here, and a 5-point packet is refused for lack of points.
        assertEquals("积分不足", refused { repo.sendChatRedPacket(1, 5, 1) })
    }

    @Test fun aRoomStreamOpenedWhileTheStoppedOneUnwindsIsTheOneTheNextStopEnds() {
        val ann = asUser("ann")
        val secondGot = CountDownLatch(1)
        fun say(text: String) = st { postRoomMessage(ann, 1, text) }
        runBlocking(Dispatchers.IO) {
            val second = CompletableDeferred<Job>()
            // The first stream's first message stops it and starts a second stream. The first
            // reader then posts 二 until the second receives something.
            val first = launch {
                repo.streamChatRoom(1) { // leave, then enter again before this reader has seen its cut
                    if (!second.isCompleted) {
                        repo.stopChatRoomStream()
                        second.complete(this@runBlocking.launch { repo.streamChatRoom(1) { secondGot.countDown() } })
                        while (!secondGot.await(100, TimeUnit.MILLISECONDS)) say("二")
                    }
                }
            }
            // Posts 一 every 100 ms until the first reader has seen a message and started the
            // second stream.
            while (!second.isCompleted) { say("一"); delay(100) }
            // The first stream must end on its own. The next stop must then end the second one
            // within 5 s, showing it is the stream the stop targets.
            first.join(); repo.stopChatRoomStream(); withTimeout(5_000) { second.await().join() }
        }
    }

    @Test fun mentionsCountUnreadPerRoomAndEnteringTheRoomReadsIt() {
        val bob = user("bob", "pass-123"); asUser("ann")
        // Room 1 gets two messages naming bob, one of them twice; room 2 gets one. Each message
        // counts once, giving mapOf(1 to 2, 2 to 1).
        runBlocking { repo.sendChatRoomMessage(1, "@bob 在吗"); repo.sendChatRoomMessage(1, "@bob @bob 快来"); repo.sendChatRoomMessage(2, "@bob 这边") }
        s.saveAuth(st { issueToken(bob) }, null)
        val vm = ChatRoomViewModel(repo, s); until { vm.unreadMentions == mapOf(1 to 2, 2 to 1) }
        // Entering room 1 loads its two mentions and drops room 1 from the unread map.
        vm.enter(vm.rooms.first()); until { vm.roomMentions.size == 2 && 1 !in vm.unreadMentions }
        // Only room 2's single mention is still unread on the backend.
        assertEquals(listOf(2 to 1), runBlocking { repo.chatMentions() }.map { it.roomId to it.count })
        assertTrue(st { chatRooms.mentions.filter { it.userId == bob.id && it.roomId == 1 }.all { it.readAt > 0 } })
        vm.back()
    }

    @Test fun theStreamFallsBackToSseAndComesBackAfterItEnds() {
        val ann = asUser("ann"); val bob = user("bob", "pass-123")
        val vm = ChatRoomViewModel(repo, s); until { vm.rooms.isNotEmpty() }
        fun listeners() = st { chatRooms.rooms.getValue(1).listeners.size }
        vm.enter(vm.rooms.first()); until { listeners() == 1 } // no WebSocket address can be built: SSE
        st { postRoomMessage(bob, 1, "一") }; until { vm.messages.any { it.content == "一" } }
        st { ann.points = 10 }; runBlocking { repo.sendChatRedPacket(1, 10, 2) } // a red packet comes over the stream with its packet
        until { vm.messages.any { it.redPacket?.total == 10 } }
        repo.stopChatRoomStream() // the stream ends; the room reconnects 3 s later
        // Advances the main looper 300 ms at a time, so the delayed reconnect fires while the
        // listeners on room 1 are counted.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); listeners() == 2 }
        st { postRoomMessage(bob, 1, "二") }; until { vm.messages.any { it.content == "二" } }
        vm.back()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatRoomLiveTest : ChatRoomBase() {
    @Test fun roomsEnterReadAndAnotherUsersMessageArrivesLive() {
        signedIn("ann"); val bob = user("bob", "pass-123")
        st { postRoomMessage(bob, 1, "早上好") }
        open().use {
            enter(); see("早上好")
            // Waits until the room has a listener, so the message posted next is delivered over
            // the live stream.
            wait { now { chatRooms.rooms.getValue(1).listeners.isNotEmpty() } } // the app listens (SSE after the WebSocket is passed over)
            st { postRoomMessage(bob, 1, "有新人来了") }; see("有新人来了")
            leave()
        }
    }
}
