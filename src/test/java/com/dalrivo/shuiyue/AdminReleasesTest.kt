/*
 * Tests the console's release page from start to finish. A package is uploaded through the picker,
 * answered with Robolectric shadows; then the release is published on the beta channel, promoted
 * to stable, edited and unpublished. After each step, check asks the app container's repository
 * about updates, passing the build's own version code, to see what users would be offered. The
 * second test seeds its release directly through AdminApi rather than through the form.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import backend.releaseAdmin
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.SessionStore
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The console's releases, from the app's start against the stand-in; the app's update check follows them. */
@RunWith(RobolectricTestRunner::class)
class AdminReleasesTest : AdminBase() {
    /**
     * 4096 bytes of a repeating pattern, so the page shows exactly 4.0 KB and the download can be
     * compared byte for byte.
     */
    private val apk = ByteArray(4096) { (it * 7).toByte() }
    private fun put(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun check() = runBlocking { (app as DalrivoApp).container.repo.version(current = BuildConfig.VERSION_CODE) }

    /** Answers the package picker the form opened with [file]. */
    private fun pick(file: File) {
        // Lets the click that opened the picker settle before the resumed activity is looked up.
        rule.waitForIdle()
        // single() fails unless exactly one activity is resumed.
        val a = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val s = shadowOf(a)
        // Replays the picker's pending request with a success result carrying the file's URI.
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun addWithAnUploadedPackageOnBetaThenMarkStableAndTheUpdateCheckSeesIt() {
        console(); page("版本发布"); see("还没有发布任何版本")
        // An empty file is picked first, so the read-failure path shows before the real upload.
        click("发布新版本"); click("选择安装包上传"); pick(File(app.cacheDir, "empty.apk").apply { writeBytes(ByteArray(0)) })
        seeIn("上传失败：读取文件失败")
        click("选择安装包上传"); pick(File(app.cacheDir, "new.apk").apply { writeBytes(apk) }); seeIn("已上传 4.0 KB"); gone("安装包已上传") // the toast sits over the sheet's buttons
        put("版本名", "5.0.0"); put("版本码（整数，必须递增）", "400"); put("更新说明", "新的首页\n修复闪退"); tap("内测"); tap("发布")
        see("v5.0.0"); see("内测渠道"); see("新的首页"); gone("版本已发布")
        assertFalse(check().hasUpdate) // a beta release is not what users are offered
        click("更多"); click("设为正式渠道"); see("正式渠道")
        // After promotion, the update check must return this release as the latest.
        val latest = check().latest!!
        // The file size comes from the uploaded bytes, 4096 of them.
        assertEquals(listOf("5.0.0", "400", "4096", "新的首页\n修复闪退"),
            listOf(latest.versionName, latest.versionCode.toString(), latest.fileSize.toString(), latest.changelog))
        // The download path is relative and is served by the backend; its bytes must equal the
        // upload.
        assertArrayEquals(apk, URL(backend.baseUrl + latest.downloadUrl).readBytes())
    }

    @Test fun editAndUnpublishAReleaseAndTheUpdateCheckFollows() {
        val u = console()
        // The token is issued by the store for the admin user that console() returns.
        val api = AdminApi(SessionStore(app).apply { baseUrl = backend.baseUrl }, app).apply { token = synchronized(store) { store.issueToken(u) } }
        runBlocking { api.post("/api/admin/releases", buildJsonObject {
            // Published with an external download address, which the edit below must keep.
            put("versionName", "4.8.0"); put("versionCode", 390); put("changelog", "旧说明"); put("downloadUrl", "https://dl.example.dev/a.apk"); put("published", true)
        }) }
        page("版本发布"); see("v4.8.0"); see("已上架")
        // The surrounding spaces must be trimmed on save, because the next check compares the bare
        // text.
        click("编辑"); put("更新说明", "  修复登录  "); tap("保存"); see("修复登录"); gone("版本已更新")
        assertEquals("修复登录" to "https://dl.example.dev/a.apk", check().latest!!.let { it.changelog to it.downloadUrl })
        click("更多"); click("下架"); see("已下架")
        assertFalse(check().hasUpdate)
        // Unpublishing keeps the release; the store still holds exactly one row.
        assertEquals(1, synchronized(store) { releaseAdmin(store).rows.size })
    }
}
