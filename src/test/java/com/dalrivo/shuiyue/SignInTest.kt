/*
 * Drives the sign-in screens in Robolectric against a local `Backend`: each test seeds the
 * backend's store, points the app at `backend.baseUrl` and works the Compose screen by its visible
 * texts. `SignInBase` holds the rules and helpers: the drain rule wraps the Compose rule, whose
 * effect context a subclass may swap through `effects()`. The backend starts when the test
 * instance is built and stops in `@After`. Tests then check what the backend recorded (email
 * codes, appeals) and what `SessionStore` holds (token, user). The last two tests skip the UI,
 * call `AuthViewModel` directly and run the main looper themselves.
 */
package com.dalrivo.shuiyue

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.systemState
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.vm.AuthViewModel
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app against the backend stand-in: typing into the sign-in screen's fields and pressing its buttons. */
@Config(qualifiers = "h1200dp") // the whole form on screen, so taps land on it
abstract class SignInBase {
    /**
     * Order 0 makes drain the outer rule, so its `before` runs first and its `after` runs once the
     * Compose rule has closed.
     */
    @get:Rule(order = 0) val drain = Harness.drain()
    /**
     * `effects()` is called while the base class is still being built, so an override must not
     * read the subclass's own fields; the empty rule launches no activity, and each test launches
     * it through `launch()`.
     */
    @OptIn(ExperimentalTestApi::class) @get:Rule(order = 1) val rule = createEmptyComposeRule(effects())
    /** Where the screens' effects run. The rule's default, an unconfined dispatcher, resumes them on the network's
     *  thread, where a screen that navigates after a call throws; a class with such a job runs them on the main thread, as on a device. */
    open fun effects(): CoroutineContext = EmptyCoroutineContext
    /**
     * Builds a fresh dispatcher on each call, for an `effects()` override.
     */
    fun onMainThread(): CoroutineContext = Harness.onMainThread()
    /**
     * JUnit builds one instance per test, so each test gets its own started backend with an empty
     * store.
     */
    val backend = Backend().apply { start() }
    /**
     * A new `SessionStore` over the application context on every read.
     */
    val session get() = SessionStore(ApplicationProvider.getApplicationContext())

    @After fun stop() = backend.stop()

    /**
     * The server setting is written before the activity starts, so the app's first request goes to
     * this backend; the call returns only once "进入水月" shows.
     */
    fun launch(): ActivityScenario<MainActivity> {
        Harness.useServer(backend.baseUrl)
        return ActivityScenario.launch(MainActivity::class.java).also { see("进入水月") }
    }
    fun user(name: String, password: String) = synchronized(backend.store) { backend.store.createUser(name, password, "", "$name@x.dev") }
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Polls for up to 30 s for a node whose whole text equals `text`, and fails the test with a
     * timeout otherwise.
     */
    fun see(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    fun signIn(account: String, password: String) { type("账号或邮箱", account); type("密码", password); click("进入水月") }
    /**
     * Waits until the backend has recorded a code for the address, then returns the latest one.
     */
    fun codeFor(email: String): String { rule.waitUntil(30_000) { backend.lastEmailCode(email) != null }; return backend.lastEmailCode(email)!! }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest : SignInBase() {
    @Test fun emptySessionStartsOnTheSignInForm() {
        launch()
        listOf("账号或邮箱", "密码", "进入水月", "注册").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun registerWithEmailCodeLandsSignedIn() {
        launch()
        click("注册"); see("邮箱"); see("男") // the gender field shows its label, not the stored code
        type("账号", "dora"); type("密码", "secret-1"); type("邮箱", "dora@x.dev")
        click("发送验证码"); type("验证码", codeFor("dora@x.dev"))
        click("创建账号"); see("创作")
        // A token is stored only after the code was accepted and the account was created.
        assertTrue(session.token.isNotBlank())
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        user("erin", "right-pass")
        launch(); signIn("erin", "wrong-pass"); see("账号或密码错误")
    }

    /**
     * `use` closes the first activity before the auth is cleared, so the second launch starts from
     * an empty session and proves that the server kept the new password.
     */
    @Test fun resetPasswordByEmailCodeThenSignInWithTheNewOne() {
        user("fay", "old-pass1")
        launch().use {
            see("忘记密码"); click("忘记密码")
            type("注册邮箱", "fay@x.dev"); click("发送"); see("59s") // the resend wait counts down
            type("验证码", codeFor("fay@x.dev"))
            type("新密码", "new-pass1"); click("重置并登录"); see("创作")
        }
        session.clearAuth()
        launch(); signIn("fay", "new-pass1"); see("创作")
    }
}

/** The rules under sign-in: the security step, a banned account's appeal, a node added by its URL. */
@RunWith(RobolectricTestRunner::class)
class SignInRulesTest : SignInBase() {
    @Test fun securityQuestionGatesTheToken() {
        user("gus", "pass-123"); backend.setSecurityQuestion("gus", "第一只宠物？", "旺财")
        launch(); signIn("gus", "pass-123"); see("第一只宠物？")
        // No token is stored while the security question is unanswered.
        assertEquals("", session.token)
        type("安全问题答案", "旺财"); click("验证"); see("创作")
    }

    @Test fun bannedAccountCanAppeal() {
        user("hal", "pass-123"); backend.setStatus("hal", "banned", "刷屏")
        launch(); signIn("hal", "pass-123"); see("封禁原因：刷屏")
        type("申诉理由", "我没有刷屏，请复核"); click("提交申诉"); see("申诉已提交，我们会尽快审核")
        // `single()` also fails when no appeal or more than one appeal was recorded.
        assertEquals("hal", backend.appeals().single()["username"]!!.jsonPrimitive.content)
    }

    @Test fun aCaptchaTheServerAsksForGatesTheResetCode() {
        // Switching the captcha flag on in the store's auth state makes the backend ask for it
        // before it sends a code.
        user("jay", "pass-123"); synchronized(backend.store) { systemState(backend.store).auth["gtEnabled"] = JsonPrimitive(true) }
        launch().use {
            see("忘记密码"); click("忘记密码")
            type("注册邮箱", "jay@x.dev"); click("发送"); see("人机验证")
        }
        // No code was ever issued for the address.
        assertEquals(null, backend.lastEmailCode("jay@x.dev"))
    }

    // The sign-in screen offers no email-code sign-in; its view model does.
    @Test fun emailCodeSignsInAnExistingAccount() {
        // There is no `launch()` here, so the server setting is written by hand.
        user("ivy", "pass-123"); Harness.useServer(backend.baseUrl)
        // One store is shared by the repository, the client and the node manager, and is read for
        // the result.
        val s = session
        val vm = AuthViewModel(Repository(s, ApiClient(s)), s, NodeManager(s))
        // The callbacks are empty; the outcome is read from the store.
        vm.sendEmailCode("ivy@x.dev", "login", null) {}
        vm.emailLogin("ivy@x.dev", codeFor("ivy@x.dev")) {}
        // The main looper is run inside each poll, so work the view model posts there goes on.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); s.token.isNotBlank() }
        assertEquals("ivy", s.user.value?.username)
    }

    @Test fun nodeAddedByUrlBecomesTheServer() {
        val s = session
        val vm = AuthViewModel(Repository(s, ApiClient(s)), s, NodeManager(s))
        vm.addNode("dev", backend.baseUrl.removePrefix("http://"))
        val until = System.currentTimeMillis() + 10_000
        // No Compose condition fits, so the main looper is idled by hand every 20 ms for up to 10
        // s until the site name comes from the backend.
        while (vm.site.siteName != "水月（开发服）" && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("水月（开发服）", vm.site.siteName)
        assertEquals(backend.baseUrl, s.baseUrl)
    }
}
