/*
 * Tests settings, preferences and music against a test backend. Native graphics mode lets a test
 * draw the window into a bitmap and judge the theme by luminance. Most tests change a control on
 * the settings or preferences page, then check both the screen and the value persisted in the
 * session or held by the app-wide L10n and ImagePolicy. Line tests open and close a ServerSocket
 * to obtain a port nothing listens on. Music tests register fake media with ShadowMediaPlayer and
 * answer the document picker through the activity shadow. The last tests call
 * NodeManager.selectBest and SessionStore.normalizeBaseUrl directly.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.graphics.ColorUtils
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.obj
import backend.systemState
import com.dalrivo.shuiyue.data.ImagePolicy
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.data.NodeConfig
import com.dalrivo.shuiyue.data.NodeLatency
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.notify.NotifyService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Settings, preferences and music, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : MainBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Waits for 线路 so the settings page has loaded before the caller acts.
     */
    private fun settings() { click("我的"); tap("设置"); see("线路") }
    private fun preferences() { click("我的"); tap("偏好设置"); see("阅读") }
    /**
     * Takes the first node described 返回, unlike the single-match lookups elsewhere.
     */
    private fun back() = rule.onAllNodesWithContentDescription("返回").onFirst().performClick()
    /**
     * waitForIdle lets the last change compose before drawing. The decor view is drawn into an
     * ARGB bitmap, and the pixel two in from the left and four up from the bottom is read; a
     * relative luminance under 0.5 counts as dark. The result leaves the onActivity block through
     * a local var.
     */
    private fun dark(s: ActivityScenario<MainActivity>): Boolean {
        rule.waitForIdle()
        var dark = false
        s.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            dark = ColorUtils.calculateLuminance(bmp.getPixel(2, v.height - 4)) < 0.5
        }
        return dark
    }

    /**
     * tia signs in through the sign-in screen. 深色 darkens the window at once without leaving
     * settings. The slider set to 1.2 shows 1.20×, and after recreate the same page returns dark
     * at 1.20×, matching the session's "dark" and 1.2. 跟随系统 then turns it light again.
     */
    @Test fun themeAndFontScaleApplyAtOnceAndAfterARestart() {
        user("tia", "pass-123"); Harness.useServer(backend.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            see("进入水月"); signIn("tia", "pass-123"); see("创作"); settings(); assertFalse(dark(s))
            click("深色"); assertTrue(dark(s)); rule.onNodeWithText("线路").assertExists() // still on the settings page
            // The first node with range info is set to 1.2 through its SetProgress action, without
            // dragging.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).onFirst()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
            see("1.20×")
            s.recreate(); see("1.20×") // the settings page again, as it was
            assertTrue(dark(s)); assertEquals("dark" to 1.2f, session.themeMode to session.fontScale)
            click("跟随系统"); assertFalse(dark(s))
        }
    }

    /**
     * One tap each turns on 无图模式 and leaves autoScroll false, 悬疑 is typed as a blocked tag, and
     * 朗读旁白 toggles off then on. Back on 探索, the work whose line starts 民国侦探 is gone from the list
     * and from 为你推荐, while the sci-fi work stays.
     */
    @Test fun readingOptionsAreStoredAndReadWhereTheAppUsesThem() {
        signedIn("uma"); open(); see("民国侦探 · 一桩二十年前的悬案")
        preferences(); tap("无图模式")
        rule.onNodeWithText("屏蔽标签").performScrollTo().performTextInput("悬疑")
        tap("文本自动滚动")
        tap("朗读旁白"); assertFalse(session.showNarration); tap("朗读旁白"); assertTrue(session.showNarration)
        back(); click("探索"); see("科幻冒险 · 在废弃星港里捡到一位 AI"); gone("民国侦探 · 一桩二十年前的悬案")
        gone("雾港旧案") // from 为你推荐 too
        assertTrue(ImagePolicy.noImage && session.noImageMode && !session.autoScroll)
        assertEquals(setOf("悬疑"), session.blockedTags)
    }

    /**
     * Turning 消息通知 off saves false, leaves no scheduled alarm and stops NotifyService; turning it
     * on schedules an alarm and starts the service. Logout stops it, and signing in schedules and
     * starts it again.
     */
    @Test fun notificationSwitchStopsAndStartsTheServiceAndSchedule() {
        signedIn("vic"); open(); preferences()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        tap("消息通知")
        assertFalse(session.notifyEnabled); assertNull(alarms.nextScheduledAlarm)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Each nextStartedService call removes one recorded start, so this empties the record and
        // later checks see only new starts.
        while (shadowOf(app).nextStartedService != null) Unit
        tap("消息通知")
        assertTrue(session.notifyEnabled); assertNotNull(alarms.nextScheduledAlarm)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        back(); tap("退出登录"); see("进入水月") // signing out stops them, signing in starts them again
        rule.waitUntil(10_000) { shadowOf(app).nextStoppedService?.component?.className == NotifyService::class.java.name }
        while (shadowOf(app).nextStartedService != null) Unit
        signIn("vic", "pass-123"); see("创作")
        assertNotNull(alarms.nextScheduledAlarm)
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    /**
     * The stored base URL names a port just released by ServerSocket(0), so nothing answers there.
     * Within 30 seconds the start's automatic choice must move the selected line to the backend's
     * URL.
     */
    @Test fun autoSelectAtStartMovesOffADeadLine() {
        signedIn("vu"); Harness.useServer(backend.baseUrl); session.baseUrl = "localhost:${ServerSocket(0).use { it.localPort }}"
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(30_000) { session.selectedNode.url == backend.baseUrl }
    }

    @Test fun theServersLinesReplaceTheStoredOnesAtStart() {
        val dead = ServerSocket(0).use { it.localPort }
        systemState(store).nodes[1] = obj("id" to 1, "name" to "东京线路", "url" to "http://localhost:$dead", "enabled" to true) // as the console adds it
        signedIn("zoe"); open(); settings(); see("东京线路"); see("本地开发服")
        rule.onNodeWithText("自定义节点").assertDoesNotExist()
        rule.waitUntil(30_000) { (app as DalrivoApp).container.nodes.cachedFastest != null } // the start's pick tested the fresh list
        assertEquals(backend.baseUrl, session.selectedNode.url)
    }

    /**
     * 保存线路 stays disabled until an address is typed, and a saved line is selected at once. Testing
     * all marks it 不可达 and selects the backend again. The last edit and delete buttons belong to
     * the added line: it is renamed to 备用线路, then removed from the session's nodes.
     */
    @Test fun nodesAddEditTestPickTheFastestAndRemove() {
        signedIn("wes"); open(); settings()
        rule.waitUntil(30_000) { (app as DalrivoApp).container.nodes.cachedFastest != null } // the start's pick is done
        val dead = ServerSocket(0).use { it.localPort }
        tap("添加线路"); type("线路名称", "死线路"); rule.onNodeWithText("保存线路").assertIsNotEnabled() // no address yet
        type("线路地址", "localhost:$dead"); click("保存线路")
        see("死线路"); assertEquals("http://localhost:$dead", session.selectedNode.url)
        tap("测试全部线路")
        rule.waitUntil(30_000) { shown("不可达") && rule.onAllNodes(hasText("已选择最优线路", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(backend.baseUrl, session.selectedNode.url)
        rule.onAllNodesWithContentDescription("编辑线路").onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText("死线路")).performTextReplacement("备用线路"); click("保存线路"); see("备用线路")
        rule.onAllNodesWithContentDescription("删除线路").onLast().performClick(); gone("备用线路")
        assertTrue(session.nodes.value.none { it.url.endsWith(":$dead") })
    }

    /**
     * Both uris get a 60-second duration with no preparation delay, and every created player is
     * collected. Two picks through ACTION_OPEN_DOCUMENT store both tracks in order. Play sets
     * musicEnabled and 下一首 moves to song-b. Removing song-a keeps b current, pause clears the flag
     * and play resumes b. Leaving the page leaves the last player in END, released.
     */
    @Test fun musicPicksPlaysSkipsRemovesAndSwitchesOff() {
        signedIn("xia"); Harness.useServer(backend.baseUrl)
        val songs = listOf("content://media/song-a.mp3", "content://media/song-b.mp3").map(Uri::parse)
        songs.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it, null), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        val players = mutableListOf<MediaPlayer>(); ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            see("创作"); preferences(); tap("背景音乐"); see("还没有音乐")
            songs.forEach { uri ->
                rule.onNodeWithContentDescription("添加音乐").performClick(); rule.waitForIdle()
                s.onActivity { a ->
                    val picked = shadowOf(a).nextStartedActivityForResult
                    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
                    shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
                }
                rule.waitForIdle()
            }
            see("song-b.mp3"); assertEquals(songs.map { it.toString() }, session.musicTracks)
            click("播放背景音乐"); see("暂停"); assertTrue(session.musicEnabled)
            click("下一首"); rule.onNode(hasText("播放背景音乐") and hasText("song-b.mp3")).assertExists() // now playing
            // The row's single clickable child removes the track; filterToOne fails unless exactly
            // one child is clickable.
            rule.onNodeWithText("song-a.mp3").onChildren().filterToOne(hasClickAction()).performClick()
            gone("song-a.mp3"); assertEquals(listOf(songs[1].toString()), session.musicTracks)
            rule.onNode(hasText("播放背景音乐") and hasText("song-b.mp3")).assertExists() // still the current track
            click("播放背景音乐"); see("播放"); assertFalse(session.musicEnabled)
            click("播放背景音乐"); see("暂停") // on again plays b
            back(); see("已开启"); assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state) // released when its page is left
        }
    }

    /**
     * For a plain user 当前版本 leaves the page on settings, and the update check reports 当前已是最新版本.
     * Once the role is admin in both the store and the session's user, the same tap opens the
     * console at 运行概览.
     */
    @Test fun versionRowOpensTheConsoleOnlyForAnAdminAndTheCheckSaysUpToDate() {
        val u = signedIn("yan"); open(); settings()
        tap("当前版本"); rule.waitForIdle(); rule.onNodeWithText("线路").assertExists()
        tap("检查更新"); see("当前已是最新版本")
        synchronized(store) { u.role = "admin" }
        (app as DalrivoApp).container.session.run { updateUser(user.value!!.copy(role = "admin")) } // as the next /api/auth/me brings it
        tap("当前版本"); see("运行概览")
    }

    /**
     * Session values are set and the app-wide L10n and ImagePolicy are reset to other values
     * before launch. The assert therefore shows that the start copied the stored language,
     * translation flag and no-image mode into them.
     */
    @Test fun startRestoresLanguageTranslationAndNoImageMode() {
        session.languageMode = "en"; session.aiTranslate = true; session.noImageMode = true
        L10n.language = "system"; L10n.aiTranslate = false; ImagePolicy.noImage = false
        signedIn("zoe"); open()
        assertEquals(Triple("en", true, true), Triple(L10n.language, L10n.aiTranslate, ImagePolicy.noImage))
    }

    @Test fun fastestNodeIsTheQuickestDownloadThenTheLowestLatency() {
        val nm = NodeManager(SessionStore(app))
        fun n(id: String, ok: Boolean, ms: Long, mbps: Double) = NodeLatency(NodeConfig(id, id, "http://$id"), ms, ok, pingMs = ms, speedMbps = mbps)
        assertEquals("b", nm.selectBest(listOf(n("a", true, 10, 20.0), n("b", true, 90, 80.0), n("c", false, 1, 0.0)))?.node?.id)
        assertEquals("a", nm.selectBest(listOf(n("a", true, 10, 0.0), n("b", true, 90, 0.0)))?.node?.id)
        assertNull(nm.selectBest(listOf(n("c", false, 1, 0.0))))
        assertEquals(listOf("http://h.dev:8", "https://x.dev", SessionStore.DEFAULT_NODES.first().url),
            listOf("h.dev:8/", "https://x.dev", " ").map(SessionStore::normalizeBaseUrl))
    }
}
