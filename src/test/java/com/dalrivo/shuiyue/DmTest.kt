/*
 * Tests direct messages, background notifications, the notification permission prompt and the
 * location report against the server at backend.baseUrl. DmBase gives both classes shared helpers:
 * HTTP calls made as a peer with its own bearer token, a wait that idles the main looper, and
 * readers for posted notifications and the store's dm state. DmTest drives the app from launch;
 * DmRulesTest calls SocialRepository and MessageNotifier directly. Both observe results through
 * the store, which is read under its lock, and through the session's shared preferences.
 */
package com.dalrivo.shuiyue

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.UserRec
import backend.dm
import backend.sendDm
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.AppVisibility
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.notify.NotifyPollReceiver
import com.dalrivo.shuiyue.notify.NotifyService
import com.dalrivo.shuiyue.ui.DmChatRoute
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Direct messages against the stand-in: a second user ([UserRec]) acts through its own token. */
abstract class DmBase : ChatBase() {
    override fun effects() = onMainThread()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    fun token(u: UserRec) = st { issueToken(u) }
    /**
     * Acts as the peer without the app: doOutput forces a request body even when it is just {},
     * and any status other than 200 fails the test.
     */
    fun call(token: String, method: String, path: String, body: String = "{}") {
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method; c.doOutput = true; c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, c.responseCode); c.disconnect()
    }
    /**
     * Same looper-idling poll as in the creator rules tests, but with a 20 s limit; the final
     * assert fails with "timed out".
     */
    fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", ok())
    }
    fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    fun back() = rule.onNodeWithContentDescription("返回").performClick()
    /** Types into the chat's input (an EditText) and sends. */
    fun send(text: String) { Harness.step(rule, "edit:$text"); click("发送") }
    /** The chat has opened its stream: what it shows is the chat's, not the inbox's preview. */
    fun chatOpen(u: UserRec) = wait { st { dm.streams[u.id].orEmpty().isNotEmpty() } }
    fun inbox() { click("我的"); rule.onAllNodesWithText("私信").onFirst().performClick() }
    /**
     * Robolectric's notification manager records every posted notification, and cancelAll empties
     * that record.
     */
    fun notes(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Null when the key is absent, so comparisons against it are simply false.
     */
    fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Lists every stored message sent by u, read under the store lock.
     */
    fun mine(u: UserRec) = st { dm.messages.filter { it.from == u.id } }
}

/** Direct messages, notifications and the location report, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class DmTest : DmBase() {
    /**
     * Thirty-five unread messages arrive; the chat's first page is the newest thirty (5..34), so
     * the fifth-oldest line appears only after older messages are loaded.
     */
    @Test fun inboxListsThreadsWithUnreadAndOpensAThreadThatPagesBack() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123")
        st { repeat(35) { sendDm(bob, amy, "text", "第${it}句") } }
        open().use {
            inbox(); see("私信（35 未读）"); see("第34句"); see("35")
            // Opening the thread marks every message read.
            click("bob"); chatOpen(amy); see("第34句"); wait { st { dm.messages.all { it.readAt > 0 } } }
            assertTrue(!shown("第4句"))
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0); see("查看更早的消息"); click("查看更早的消息"); see("第4句")
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0); see("第0句")
            // Back in the inbox, the thread's 35 unread badge is gone.
            back(); see("第34句"); gone("35")
        }
    }

    @Test fun sendRecallAndThePeersTypingReadAndMessagesShowLive() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123"); val bt = token(bob)
        st { sendDm(bob, amy, "text", "在吗") }
        open().use { s ->
            inbox(); see("bob"); click("bob"); chatOpen(amy); see("在吗")
            // Amy's own message shows as unread until the peer reads it.
            send("你好呀"); wait { shown("未读") }
            // Typing, a new message and a read receipt from bob are sent over HTTP with his token,
            // and each must show in the open chat without a reload.
            call(bt, "POST", "/api/dm/${amy.id}/typing"); see("对方正在输入…")
            call(bt, "POST", "/api/dm/${amy.id}", """{"content":"晚上好"}"""); see("晚上好")
            call(bt, "POST", "/api/dm/${amy.id}/read"); wait { shown("已读") }
            rule.onNodeWithText("你好呀").performTouchInput { longClick() }; click("撤回"); see("消息已撤回")
            // Amy sent exactly one message, and the recall set its flag in the store.
            assertTrue(st { mine(amy).single().recalled })
            back(); see("晚上好")
        }
    }

    @Test fun sendAnImageAndAVoiceMessage() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123")
        st { sendDm(bob, amy, "text", "在吗") }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open().use { s ->
            inbox(); see("bob"); click("bob"); chatOpen(amy)
            val uri = Uri.parse("file:///sdcard/picked.png")
            // Serves 64 bytes for the picked URI so the upload has content to read.
            s.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { i -> i.toByte() })) }
            rule.onNodeWithContentDescription("更多").performClick(); click("图片"); rule.waitForIdle()
            // Delivers the picker's result for the launch the image menu item just started.
            s.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
            wait { mine(amy).any { it.content.startsWith("[img]/uploads/u-") } }
            // The microphone's part: the recorder the press starts writes its file (rec-<start ms>.m4a).
            rule.onNodeWithContentDescription("语音").performClick()
            // The recorder names its file from the press start in milliseconds, so a file is
            // written for every millisecond between t0 and now; whichever name it chose then
            // exists.
            val t0 = System.currentTimeMillis()
            rule.onNodeWithText("按住 说话").performTouchInput { down(center) }; see("松开发送")
            val dir = app.cacheDir
            (t0..System.currentTimeMillis()).forEach { File(dir, "rec-$it.m4a").writeBytes(ByteArray(600)) }
            rule.onNodeWithText("松开发送").performTouchInput { up() }
            // Audio content has the form [audio]url|seconds[/audio]; the duration of 1 matches the
            // label checked next.
            wait { mine(amy).any { it.type == "audio" && it.content.matches(Regex("""\[audio]/uploads/u-\w+-\w+\.m4a\|1\[/audio]""")) } }
            see("1″"); back(); see("bob")
        }
    }

    /**
     * Uri.encode escapes the space and the slash, so the name stays one route segment; the id is
     * parsed as a Long.
     */
    @Test fun aDmStartsByTheRouteWithSomeoneNew() {
        val amy = signedIn("amy"); val cy = user("cy", "pass-123")
        open().use { s ->
            s.onActivity { a ->
                val container = (a.application as DalrivoApp).container
                a.setContent {
                    val nav = rememberNavController()
                    NavHost(nav, "dm/${cy.id}/${Uri.encode("c y/1")}") {
                        composable("dm/{id}/{name}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { DmChatRoute(container, nav)(this, it) }
                    }
                }
            }
            // The first message to a new user creates the thread; its recipient must be cy.
            see("cy"); send("初次见面"); wait { mine(amy).singleOrNull()?.to == cy.id }; back()
        }
    }

    @Test fun inTheBackgroundADmIsNotifiedByTheServiceAndThePollAndTheTapOpensTheInbox() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123")
        // No activity is launched here, so the server is set for the service directly.
        Harness.useServer(backend.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the app marked as in the background, incoming messages are posted as notifications.
        AppVisibility.foreground = false
        val service = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
        // The service has opened amy's stream once the store records it.
        until { st { dm.streams[amy.id].orEmpty().isNotEmpty() } }
        st { sendDm(bob, amy, "text", "在吗") }
        until { notes().any { it.text(Notification.EXTRA_TEXT) == "在吗" } }
        // After the service stops, the broadcast receiver's poll must pick up the second message.
        service.destroy()
        st { sendDm(bob, amy, "text", "还在吗") }
        app.sendBroadcast(Intent(app, NotifyPollReceiver::class.java))
        until { notes().any { it.text(Notification.EXTRA_TITLE) == "bob" && it.text(Notification.EXTRA_TEXT) == "还在吗" } }
        // The tap intent carries open_page=dm; launching with it opens the inbox with both
        // messages unread.
        val tap = shadowOf(notes().last().contentIntent).savedIntent
        assertEquals("dm", tap.getStringExtra("open_page"))
        ActivityScenario.launch<MainActivity>(tap).use { see("私信（2 未读）"); see("还在吗") }
    }

    @Test fun startAsksForNotificationsOnceThenTheFallbackOpensTheSettings() {
        // The first launch requests only the notification permission.
        launch().use { s -> s.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) } }
        launch().use { s ->
            s.onActivity { a ->
                assertEquals(null, shadowOf(a).lastRequestedPermission)
                // The second launch did not ask again; the first explicit request asks.
                a.requestNotificationPermission()
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
                a.requestNotificationPermission() // asked before and no rationale: denied for good
                // A second request with no rationale opens the app's notification settings
                // instead.
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
            }
        }
    }

    @Test fun signedInTheLocationIsAskedOnceAndReportedThenAgainPastTheInterval() {
        val amy = signedIn("amy")
        val lm = app.getSystemService(LocationManager::class.java)
        // Sets GPS as the last known location, stamped now, with a fixed longitude.
        fun at(lat: Double) = shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 120.1; accuracy = 20f; time = System.currentTimeMillis() })
        at(30.2)
        open().use { s ->
            s.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), req.requestedPermissions.toList())
                shadowOf(app).grantPermissions(*req.requestedPermissions)
                // Result codes 0 mean granted for both permissions.
                @Suppress("DEPRECATION") a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0, 0))
            }
            until { st { amy.lat } == 30.2 && amy.lng == 120.1 }
        }
        val prefs = app.getSharedPreferences("dalrivo.session", Context.MODE_PRIVATE)
        // With the grant already held, a later launch requests no location permission.
        at(31.0); open().use { s -> s.onActivity { assertEquals(null, shadowOf(it).lastRequestedPermission?.requestedPermissions?.firstOrNull { p -> "LOCATION" in p }) } }
        until { st { amy.lat } == 31.0 } // the first start with the grant reports
        // The time of the last report is kept in the session prefs.
        val stamp = prefs.getLong("geo_report_at", 0)
        // Within 15 minutes of that stamp a launch sends no report, so the stamp stays unchanged.
        at(32.0); open().close(); assertEquals(stamp, prefs.getLong("geo_report_at", 0)) // within 15 min: not again
        // Back-dating the stamp by 16 minutes makes the next launch report 32.0.
        prefs.edit().putLong("geo_report_at", stamp - 16 * 60_000).commit()
        open().close(); until { st { amy.lat } == 32.0 }
    }
}

/** The rules under the jobs: paging, recall, unread counts and what a poll notifies. */
@RunWith(RobolectricTestRunner::class)
class DmRulesTest : DmBase() {
    /**
     * Lazy so the server is set only after the test has signed in.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); SocialRepository(ApiClient(session)) }

    @Test fun pagesGoBackFromTheNewestInOrder() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123")
        // Senders alternate: even lines come from bob and odd lines from amy.
        st { repeat(35) { sendDm(if (it % 2 == 0) bob else amy, if (it % 2 == 0) amy else bob, "text", "第${it}句") } }
        val newest = runBlocking { repo.messages(bob.id) }.messages
        // The newest page holds 30 messages, oldest first; 5 is amy's and 6 is bob's, hence true
        // then false.
        assertEquals((5..34).map { "第${it}句" }, newest.map { it.content })
        assertEquals(listOf(true, false), newest.take(2).map { it.fromMe })
        // Passing the oldest id as the cursor returns the remaining 0..4, and the page after that
        // is empty.
        val older = runBlocking { repo.messages(bob.id, newest.first().id) }.messages
        assertEquals((0..4).map { "第${it}句" }, older.map { it.content })
        assertTrue(runBlocking { repo.messages(bob.id, older.first().id) }.messages.isEmpty())
    }

    @Test fun unreadCountsThePeersMessagesUntilReadAndARecallOnlyBySender() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123"); val cy = user("cy", "pass-123")
        val (b1, _) = st { sendDm(bob, amy, "text", "一") to sendDm(bob, amy, "text", "二") }
        st { sendDm(cy, amy, "text", "嗨"); sendDm(amy, cy, "text", "你好") }
        var t = runBlocking { repo.threads() }
        // Threads are ordered by latest message, so cy's thread comes first with amy's reply last;
        // unread counts only the peers' messages: 1 plus 2 makes 3.
        assertEquals(listOf("cy" to 1L, "bob" to 2L), t.threads.map { it.user.username to it.unread })
        assertEquals(3L, t.unread); assertTrue(t.threads.first().lastFromMe)
        // Amy cannot recall bob's message: the call fails and the flag stays unset.
        assertTrue(runCatching { runBlocking { repo.recall(b1.id) } }.isFailure) // not amy's: refused, and the caller told
        assertTrue(!st { b1.recalled })
        call(token(bob), "POST", "/api/dm/messages/${b1.id}/recall")
        t = runBlocking { repo.threads() }
        // The recalled message no longer counts as unread, and it is returned with empty content.
        assertEquals(2L, t.unread)
        assertEquals("" to true, runBlocking { repo.messages(bob.id) }.messages.first().let { it.content to it.recalled })
        runBlocking { repo.markRead(bob.id) }
        // Marking bob's thread read leaves only cy's one unread message.
        assertEquals(1L, runBlocking { repo.threads() }.unread)
    }

    @Test fun aPollNotifiesOnlyThePeersNewMessagesOnce() {
        val amy = signedIn("amy"); val bob = user("bob", "pass-123")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppVisibility.foreground = false
        // Touching repo sets the server before the notifier polls.
        repo; val container = (app as DalrivoApp).container
        st { sendDm(amy, bob, "text", "我先说") }
        runBlocking { com.dalrivo.shuiyue.data.MessageNotifier.poll(app, container) }
        // Amy's own message is not notified.
        assertTrue(notes().isEmpty())
        st { sendDm(bob, amy, "text", "回你了") }
        runBlocking { com.dalrivo.shuiyue.data.MessageNotifier.poll(app, container) }
        assertEquals(listOf("回你了"), notes().map { it.text(Notification.EXTRA_TEXT) })
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runBlocking { com.dalrivo.shuiyue.data.MessageNotifier.poll(app, container) }
        // After the notifications are cleared, a third poll posts nothing, so a message already
        // notified is not notified again.
        assertTrue(notes().isEmpty())
    }
}
