/*
 * Tests the app update. The first four tests publish release 358, "4.7.0", of a 600,000-byte
 * package on the backend and launch the app to check the dialog, its dismissal, the forced mode
 * and the download through to install. The last two call `UpdateManager.download` directly under
 * `runBlocking` and compare the file it returns with `apk`. Downloads land in cacheDir/updates,
 * where leftover parts are seeded to test resuming.
 */
package com.dalrivo.shuiyue

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import backend.Backend
import backend.ReleaseRec
import com.dalrivo.shuiyue.data.NodeConfig
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.ReleasePart
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.UpdateManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app update, from the app's start against the stand-in; then the download's rules. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : MainBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Varied bytes, so an offset slip shows in a comparison: index 1000 gives 31000 + 1 = 31001,
     * whose low eight bits are 25.
     */
    private val apk = ByteArray(600_000) { (it * 31 + it / 997).toByte() }
    /**
     * The folder is created on every read.
     */
    private val dir get() = File(app.cacheDir, "updates").apply { mkdirs() }
    /**
     * `on` lets a second backend publish the same release; `partSize` 0 is the default.
     */
    private fun publish(partSize: Int = 0, force: Boolean = false, ranges: Boolean = true, on: Backend = backend) =
        synchronized(on.store) { on.store.releases.publish(ReleaseRec(358, "4.7.0", "修复登录；新增夜间主题", apk, partSize, force, 0, ranges)) }
    /**
     * Nodes get the ids "n0", "n1" and so on, in the order given; the store is returned for
     * `download`.
     */
    private fun nodes(vararg urls: String) = SessionStore(app).apply { saveNodes(urls.mapIndexed { i, u -> NodeConfig("n$i", "n$i", u) }) }
    /**
     * Drains every start recorded so far, so each call sees only the new ones.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun download(s: SessionStore, parts: List<ReleasePart> = emptyList()) =
        runBlocking { UpdateManager(app, s, NodeManager(s)).download("/api/releases/358/package", parts) { _, _ -> } }

    @Test fun startShowsTheNewVersionWithItsChangelogAndADismissedOneStaysAway() {
        publish(); signedIn("ada"); open()
        // The changelog's two items, split at its full-width semicolon, show numbered on their own
        // lines.
        see("发现新版本 4.7.0"); see("1. 修复登录\n2. 新增夜间主题")
        click("稍后"); gone("发现新版本 4.7.0")
        click("我的"); click("探索"); rule.waitForIdle(); assertFalse(shown("发现新版本 4.7.0"))
    }

    @Test fun aForcedUpdateCannotBeDismissed() {
        publish(force = true); signedIn("bea"); open()
        see("立即更新"); assertFalse(shown("稍后"))
        Espresso.pressBackUnconditionally(); rule.waitForIdle()
        assertTrue(shown("发现新版本 4.7.0"))
    }

    @Test fun settingsCheckShowsTheDialogOnceAReleaseIsOut() {
        signedIn("cal"); open(); click("我的"); tap("设置"); see("线路")
        // The release comes out after the app has started, so only the settings check can find it.
        publish(); tap("检查更新"); see("发现新版本 4.7.0")
        click("稍后"); gone("发现新版本 4.7.0")
    }

    @Test fun downloadResumesItsPartsShowsProgressAsksForThePermissionAndInstallsOnReturn() {
        publish(partSize = 300_000); signedIn("dan"); nodes(backend.baseUrl)
        // With 300,000-byte parts, the first of the two is already on disk, so the download starts
        // at 50%.
        File(dir, "dalrivo-update.apk.part0").writeBytes(apk.copyOfRange(0, 300_000)) // left by an earlier attempt
        Harness.useServer(backend.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            see("发现新版本 4.7.0"); see("安装包 0.6 MB")
            synchronized(store) { click("更新"); see("已下载 50% · 0 KB/s"); see("下载中…") } // the stand-in holds the rest back meanwhile
            see("请允许安装未知来源应用，返回后将自动安装")
            val ask = started().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            assertEquals("package:${app.packageName}", ask.dataString)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // granted there
            // Moving the activity to started and then resumed replays the user's return, which
            // sets off the install.
            s.moveToState(Lifecycle.State.STARTED); s.moveToState(Lifecycle.State.RESUMED)
            val install = started().single { it.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://${app.packageName}.fileprovider/updates/dalrivo-update.apk", install.dataString)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(apk, File(dir, "dalrivo-update.apk").readBytes())
            // The parts were joined and removed, leaving only the finished package.
            assertEquals(listOf("dalrivo-update.apk"), dir.list()!!.toList())
        }
    }

    @Test fun rangesFromTwoMirrorsAndPartsJoinToTheExactBytesAndPartSizesAreChecked() {
        val mirror = Backend().apply { start() }
        try {
            publish(partSize = 250_000); publish(on = mirror)
            val s = nodes(backend.baseUrl, mirror.baseUrl)
            assertArrayEquals(apk, download(s).readBytes())
            // Sizes of 250,000, 250,000 and 100,000 bytes, the last being 600,000 minus 500,000.
            val parts = listOf(0, 1, 2).map { ReleasePart("/api/releases/358/parts/$it", minOf(250_000L, 600_000L - it * 250_000)) }
            assertArrayEquals(apk, download(s, parts).readBytes())
            // One byte more on the last part makes the checked sizes disagree, and the download
            // throws.
            assertThrows(IOException::class.java) { download(s, parts.mapIndexed { i, p -> if (i == 2) p.copy(size = p.size + 1) else p }) }
        } finally {
            mirror.stop()
        }
    }

    @Test fun aServerAnsweringRangesWithTheWholeFileGetsOneStreamFromTheStart() {
        publish(ranges = false)
        // The leftover part's name comes from the package path's hash; the server ignores ranges,
        // so these 1000 bytes must not end up in front of the file.
        File(dir, "dalrivo-update.apk.part-" + Integer.toHexString("/api/releases/358/package".hashCode())).writeBytes(ByteArray(1000)) // a stale resume
        assertArrayEquals(apk, download(nodes(backend.baseUrl)).readBytes())
    }
}
