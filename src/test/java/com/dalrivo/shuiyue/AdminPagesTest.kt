/*
 * Covers three more console pages and checks each against what another side reads. Nodes are
 * checked against the app's node list from Repository, mail and captcha settings against the
 * backend's stored auth settings, and site settings against /api/site and the global Currency
 * name. Each UI change is followed by a poll, because the other side updates asynchronously.
 */
package com.dalrivo.shuiyue

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import backend.systemState
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin console's remaining pages, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminPagesTest : AdminBase() {
    /**
     * Points the harness at the backend before building, so this repository's session targets that
     * server.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); session.let { Repository(it, ApiClient(it)) } }
    /**
     * Name and address pairs, so a wait can match a change to either one.
     */
    private fun nodes() = runBlocking { repo.nodes() }.map { it.name to it.url }

    @Test fun nodesAddEditDeleteAndTheAppsNodeListFollows() {
        console(); page("节点线路"); see("还没有节点")
        tap("添加节点"); field("名称", "备用线"); field("地址", "https://b.example.dev"); tap("保存"); see("备用线")
        rule.waitUntil(10_000) { ("备用线" to "https://b.example.dev") in nodes() }
        // The edit only renames the node, so the address in the next wait stays the same.
        see("编辑"); gone("已保存"); tap("编辑"); field("名称", "夜间线"); tap("保存"); see("夜间线")
        rule.waitUntil(10_000) { ("夜间线" to "https://b.example.dev") in nodes() }
        gone("已保存"); tap("删除"); see("确定"); click("确定"); see("还没有节点")
        rule.waitUntil(10_000) { nodes().none { it.first == "夜间线" } }
    }

    @Test fun mailAndCaptchaSettingsSaveAndTestMailIsSent() {
        console(); page("邮箱与验证"); see("启用邮件")
        field("SMTP 服务器", "smtp.x.dev"); field("Captcha ID", "gt-1"); field("Captcha Key", "secret-k")
        // Once a key is saved, the key field shows its already-set label.
        tap("保存配置"); see("Captcha Key（已设置）")
        synchronized(store) {
            val a = systemState(store).auth
            // All three values must reach the stored auth settings verbatim, the key included.
            assertEquals(listOf("smtp.x.dev", "gt-1", "secret-k"), listOf("smtpHost", "captchaId", "captchaKey").map { (a[it] as JsonPrimitive).content })
        }
        gone("配置已保存"); field("收件邮箱", "me@x.dev"); tap("发送"); seeIn("测试邮件已发送")
    }

    /** The rule: what the admin saves is what the user side reads through /api/site. */
    @Test fun siteSettingsReachApiSiteAndTheCurrencyName() {
        console(); page("站点设置"); see("水月（开发服）")
        field("站点名称", "新站"); field("货币名称", "星石")
        // Flips the page's only toggleable node; the assertion below shows this turns registration
        // off.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Saving is asynchronous, and the wait ends once the global Currency name holds the new
        // value.
        tap("保存设置"); rule.waitUntil(10_000) { Currency.name == "星石" }
        val site = runBlocking { repo.site() }
        assertEquals(listOf("新站", "星石", "false"), listOf(site.siteName, site.currencyName, site.allowRegister.toString()))
        // Currency is global across tests, so it is set back to a fixed name after the check.
        Currency.update("灵汐")
    }
}
