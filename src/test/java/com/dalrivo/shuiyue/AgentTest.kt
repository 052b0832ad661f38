/*
 * Tests AI agents ("网恋") in two ways: through the app's screens started by open(), and through
 * Repository and AgentsViewModel calls against the same backend. The agent tests seed agents and
 * messages in the store with st, drive the list and chat screens, then compare both screen and
 * store. pick() feeds a fake image back to the photo picker through Robolectric's shadows, and is
 * shared by the avatar and image-message tests. The rules tests poll with until(), which pumps the
 * main looper, because ViewModel updates only land once it runs.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import backend.addAgentMessage
import backend.agentChat
import backend.newAgent
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.screens.formatChatTime
import com.dalrivo.shuiyue.ui.vm.AgentsViewModel
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AI agents ("网恋"), from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentTest : ChatBase() {
    /**
     * Matches nodes with no text, no content description and no text-input action. This is how the
     * create button, which carries no label, is found.
     */
    private val unlabelled = SemanticsMatcher("no text") {
        it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
            SemanticsActions.SetText !in it.config
    }

    /** Presses [button], then answers the photo picker it opens with a picked image. */
    private fun pick(s: ActivityScenario<MainActivity>, button: () -> Unit) {
        // Registers a 64-byte stream at this uri in the activity's content resolver before the
        // button is pressed, so the app can read the picked file when the result arrives.
        val uri = Uri.parse("file:///sdcard/picked.png")
        s.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { i -> i.toByte() })) }
        // Idling after the press records the picker launch, so nextStartedActivityForResult is set
        // when the RESULT_OK carrying the uri is delivered.
        button(); rule.waitForIdle()
        s.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
    }

    private fun agents() { click("聊天"); see("网恋"); click("网恋") }

    @Test fun createAnAgentWithAnUploadedAvatarOpensItsChat() {
        signedIn("ann")
        open().use { s ->
            agents(); see("网恋模式里还没有角色")
            // The first clickable node without any label opens the creation form.
            rule.onAllNodes(hasClickAction() and unlabelled).onFirst().performClick(); see("创建 Agent")
            // The upload is done once neither 上传头像 nor 上传中… is shown.
            pick(s) { click("上传头像") }; wait { !shown("上传头像") && !shown("上传中…") }
            type("名字", "林夏"); type("人设", "温柔的学姐。说话轻声细语"); type("对你的称呼", "学弟"); click("女")
            type("开场白", "学弟，今天也辛苦啦"); click("创建"); see("学弟，今天也辛苦啦"); see("在线")
            val a = st { agents.values.single() }
            assertEquals(listOf("林夏", "温柔的学姐。说话轻声细语", "学弟", "female"), listOf(a.name, a.persona, a.userCall, a.gender))
            // The URL is passed as the assertion message, so a failure prints what was actually
            // stored.
            assertTrue(a.avatarUrl, a.avatarUrl.startsWith("/uploads/"))
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("林夏"); see("1 位") // the form left the back stack
        }
    }

    @Test fun chatTextAndImageRepliesArriveAndTheListShowsLastAndUnread() {
        val u = signedIn("ben")
        // The form name and persona are set after creation, and the reply checked below quotes
        // both.
        val a = st { newAgent(u, "阿澈", "在吗").apply { userCall = "小鱼"; persona = "话少的摄影师。喜欢夜景" } }
        open().use { s ->
            agents(); see("在吗"); see("1") // the greeting, unread
            click("阿澈"); see("在线")
            say("今天拍到了晚霞"); wait { shown("小鱼说「今天拍到了晚霞」，我都记下了。（阿澈：话少的摄影师）") }
            pick(s) { rule.onNodeWithContentDescription("图片").performClick() }; wait { shown("收到小鱼发来的图片啦") }
            // The picked image is sent as a message whose content starts with [img]/uploads/.
            assertTrue(st { agentChat(a.id).any { it.content.startsWith("[img]/uploads/") } })
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("收到小鱼发来的图片啦，我会好好收着。（阿澈：话少的摄影师）")
            // Back on the list, the unread badge is gone from the screen and the store's unread
            // count is zero.
            assertTrue(rule.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() && st { a.unread } == 0)
        }
    }

    @Test fun chatStaysAtTheTopWhenAutoScrollIsOff() {
        // autoScroll is turned off on the session before launch, so the chat opens where it was
        // rather than at the newest message.
        val u = signedIn("dot"); session.autoScroll = false
        st { newAgent(u, "阿澈", "在吗").also { a -> (1..30).forEach { addAgentMessage(a, "user", "第${it}句", true) } } }
        open().use { agents(); see("阿澈"); click("阿澈"); see("在吗"); rule.waitForIdle(); assertTrue(!shown("第30句")) }
    }

    @Test fun menuPostsAsTheAgentThenDeletesIt() {
        val u = signedIn("cat")
        val a = st { newAgent(u, "阿澈", "在吗") }
        open().use {
            agents(); see("阿澈"); click("阿澈"); see("在线")
            // 角色写贴 makes the agent post; the wait expects one unread message while the store's
            // lastMessage still reads 在吗.
            menu("角色写贴"); wait { st { a.unread } == 1 && a.lastMessage == "在吗" }
            menu("删除角色"); see("网恋模式里还没有角色")
            assertTrue(st { agents.isEmpty() })
        }
    }
}

/** The rules under the jobs: paging, unread, edits and refusals, times in seconds or milliseconds. */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest : ChatBase() {
    /**
     * Lazy, so the first use points Harness at the backend before the Repository is built.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); Repository(session, ApiClient(session)) }
    /**
     * Idles the main looper between checks so coroutines the ViewModel posted there can run; it
     * fails after 10 s.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", ok())
    }

    @Test fun messagesPageToTheLatestInOrder() {
        val u = signedIn("dan")
        // 70 user messages follow the greeting, 71 in all.
        val a = st { newAgent(u, "阿澈", "在吗").also { a -> (1..70).forEach { addAgentMessage(a, "user", "第${it}句", true) } } }
        val page = runBlocking { repo.agentMessages(a.id) }
        assertEquals(60, page.messages.size); assertTrue(page.hasMore)
        // The default page is the latest 60 in order. Of 71 messages that drops the greeting and
        // 第1句 to 第10句, so the page runs from 第11句 to 第70句 and hasMore is true.
        assertEquals(listOf("第11句", "第70句"), listOf(page.messages.first().content, page.messages.last().content))
        // A limit of 100 covers all 71, so hasMore is false and the greeting comes first.
        val all = runBlocking { repo.agentMessages(a.id, 100) }
        assertEquals(71, all.messages.size); assertTrue(!all.hasMore); assertEquals("在吗", all.messages.first().content)
    }

    @Test fun ownPostsAreUnreadUntilTheChatIsReadRepliesAreNot() {
        val u = signedIn("eve")
        val a = st { newAgent(u, "阿澈") }
        val vm = AgentsViewModel(repo)
        runBlocking { repo.sendAgentMessage(a.id, "晚安") }
        vm.post(runBlocking { repo.agents().single() }, "")
        until { vm.agents.singleOrNull()?.unread == 1 }
        // The agent's post, made with empty text, quotes the 晚安 sent before it.
        assertEquals("你，我还在想你说的「晚安」。", vm.agents.single().lastMessage)
        // Fetching the messages counts as reading them, so a reload shows unread back at 0.
        runBlocking { repo.agentMessages(a.id) }; vm.load(); until { vm.agents.single().unread == 0 }
        // After an empty send the store's unread count is 1; markAgentRead brings it to 0.
        runBlocking { repo.sendAgentMessage(a.id, "") }; assertEquals(1, st { a.unread })
        runBlocking { repo.markAgentRead(a.id) }; assertEquals(0, st { a.unread })
    }

    @Test fun editChangesFieldsBlankNameAndOthersAgentsAreRefused() {
        val u = signedIn("fox"); val other = user("gil", "pass-123")
        val mine = st { newAgent(u, "阿澈") }; val theirs = st { newAgent(other, "别人的") }
        val vm = AgentsViewModel(repo); vm.load(); until { vm.agents.size == 1 }
        var done = false
        vm.update(mine.id, mapOf("name" to "阿澄", "persona" to "爱笑")) { done = true }; until { done }
        assertEquals(listOf("阿澄", "爱笑"), vm.agents.single().let { listOf(it.name, it.persona) })
        // A name of only a space is refused with 名字不能为空, and the stored name stays 阿澄.
        vm.update(mine.id, mapOf("name" to " ")); until { vm.error == "名字不能为空" }
        assertEquals("阿澄", st { mine.name })
        // Deleting another user's agent still calls the callback, but sets the error 角色不存在 and
        // leaves that agent in the store.
        done = false; vm.delete(theirs.id) { done = true }; until { done }
        assertEquals("角色不存在", vm.error); assertTrue(st { theirs.id in agents })
    }

    @Test fun chatTimesReadAsSecondsOrMilliseconds() {
        val a = st { newAgent(signedIn("hal"), "阿澈", "在吗") }
        val now = System.currentTimeMillis()
        // formatChatTime gives the same text for now in milliseconds and in seconds, so small
        // values are read as seconds.
        assertEquals(formatChatTime(now), formatChatTime(now / 1000))
        val sent = runBlocking { repo.agentMessages(a.id) }.messages.single()
        // The backend's createdAt is below 10^10, so it is in seconds, and it formats like the
        // current time.
        assertTrue(sent.createdAt < 10_000_000_000L); assertEquals(formatChatTime(now), formatChatTime(sent.createdAt))
        // A time two days back, in seconds, is formatted with 月, as a date.
        assertTrue(formatChatTime(now / 1000 - 2 * 86_400).contains("月"))
    }
}
