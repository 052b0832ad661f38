package com.dalrivo.shuiyue

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import backend.UserRec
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

/** Issue 19: the admin console's remaining pages, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminPagesTest : MainBase() {
    private val repo by lazy { Harness.useServer(backend.baseUrl); session.let { Repository(it, ApiClient(it)) } }

    /** Signs in [name] as an admin and opens the console from the settings' version row. */
    private fun console(name: String = "boss"): UserRec {
        val u = signedIn(name); synchronized(store) { u.role = "admin" }
        open()
        click("我的"); tap("设置"); see("线路"); tap("当前版本"); see("运行概览")
        return u
    }
    private fun page(label: String) {
        rule.onAllNodes(hasClickAction()).onFirst().performClick(); see("退出管理登录"); tap(label)
    }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun seeIn(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun nodesAddAndTheAppsNodeListFollows() {
        console(); page("节点线路"); see("还没有节点")
        tap("添加节点"); field("名称", "备用线"); field("地址", "https://b.example.dev"); tap("保存"); see("备用线")
        rule.waitUntil(10_000) { runBlocking { repo.nodes() }.any { it.name == "备用线" && it.url == "https://b.example.dev" } }
    }

    @Test fun mailAndCaptchaSettingsSaveAndTestMailIsSent() {
        console(); page("邮箱与验证"); see("启用邮件")
        field("SMTP 服务器", "smtp.x.dev"); field("Captcha ID", "gt-1"); field("Captcha Key", "secret-k")
        tap("保存配置"); see("Captcha Key（已设置）")
        synchronized(store) {
            val a = systemState(store).auth
            assertEquals(listOf("smtp.x.dev", "gt-1", "secret-k"), listOf("smtpHost", "captchaId", "captchaKey").map { (a[it] as JsonPrimitive).content })
        }
        gone("配置已保存"); field("收件邮箱", "me@x.dev"); tap("发送"); seeIn("测试邮件已发送")
    }

    /** The rule: what the admin saves is what the user side reads through /api/site. */
    @Test fun siteSettingsReachApiSiteAndTheCurrencyName() {
        console(); page("站点设置"); see("水月（开发服）")
        field("站点名称", "新站"); field("货币名称", "星石")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        tap("保存设置"); rule.waitUntil(10_000) { Currency.name == "星石" }
        val site = runBlocking { repo.site() }
        assertEquals(listOf("新站", "星石", "false"), listOf(site.siteName, site.currencyName, site.allowRegister.toString()))
        Currency.update("灵汐")
    }
}
