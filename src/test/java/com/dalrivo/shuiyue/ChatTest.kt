/*
 * Tests story chats in two ways: through the app's screens started by open(), and through
 * ChatViewModel, Repository and ApiClient against either the backend or a local HttpServer that
 * replays scripted event streams. ChatBase holds the shared steps. It signs a user in with an
 * issued token, starts a story on the first work with alternating user and assistant lines, and
 * reads the store under its lock. It also waits for replies by id, so an older reply cannot
 * satisfy the wait. Message menus are picked by on-screen index, where the greeting is 0; checks
 * on said() skip the greeting for the same reason.
 */
package com.dalrivo.shuiyue

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.*
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.ChatViewModel
import com.dalrivo.shuiyue.ui.vm.StreamSegment
import com.dalrivo.shuiyue.ui.vm.StreamingUi
import com.dalrivo.shuiyue.data.str
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in from the start (a token the stand-in issued); story chats on 雾港旧案 open with its greeting "雨停了…". */
abstract class ChatBase : SignInBase() {
    @Before fun quiet() { ToastCenter.clear(); ErrorBus.clear() } // app-wide overlays outlive a test
    /**
     * Runs the block with the backend store as receiver while holding the store's lock, and
     * returns the block's result.
     */
    fun <T> st(f: Store.() -> T): T = synchronized(backend.store) { backend.store.f() }
    /**
     * Creates the user with pass-123 and saves a token issued for it into the session, so the app
     * starts signed in.
     */
    fun signedIn(name: String) = user(name, "pass-123").also { session.saveAuth(st { issueToken(it) }, null) }
    fun story(u: UserRec, title: String = "", vararg said: String) = st {
        // Lines at even indices are stored as user messages and odd ones as assistant messages.
        // Given 第一问, 第一答, 第二问 and 第二答, the questions go to the user and the answers to the
        // assistant.
        startConversation(this, u, works.values.first(), title, null, true)
            .also { c -> said.forEachIndexed { i, t -> addMessage(c, if (i % 2 == 0) "user" else "assistant", t) } }
    }
    /**
     * Drops the first message, the work's greeting, so tests compare only the lines they added.
     */
    fun said(c: ConvRec) = st { c.messages.drop(1).map { it.content } }
    fun open(): ActivityScenario<MainActivity> { Harness.useServer(backend.baseUrl); return ActivityScenario.launch(MainActivity::class.java).also { see("创作") } }
    fun openChat(c: ConvRec) { click("聊天"); see(c.title); click(c.title); wait { shown("雨停了") } }
    /**
     * 30 s allows for full streamed replies.
     */
    fun wait(ok: () -> Boolean) = rule.waitUntil(30_000, ok)
    fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun menu(vararg items: String) { rule.onNodeWithContentDescription("菜单").performClick(); items.forEach(::click) }
    /**
     * The index counts message menus in screen order, the greeting included. In a story with four
     * lines after the greeting, index 4 is the last line.
     */
    fun msgMenu(i: Int, vararg items: String) { rule.onAllNodesWithContentDescription("消息操作")[i].performClick(); items.forEach(::click) }
    fun say(text: String) { rule.onNode(hasSetTextAction()).performTextInput(text); click("发送") }
    fun last(c: ConvRec) = st { c.messages.last() }
    /** Waits for a new reply to be done on the stand-in and the app to offer 发送 again. */
    fun replied(c: ConvRec, after: Long) = wait { last(c).let { it.role == "assistant" && it.status == "done" && it.id > after } && shown("发送") }
    /**
     * Takes the last id before sending, so replied() waits for a newer assistant reply.
     */
    fun ask(c: ConvRec, text: String) { val before = last(c).id; say(text); replied(c, before) }
}

/** The story chat, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : ChatBase() {
    override fun effects() = onMainThread() // startapp navigates to the chat after its call
    @Test fun startFromAWorkThenReopenFromTheRecordsTab() {
        val u = signedIn("amy")
        open().use { s ->
            see("雾港旧案"); rule.waitForIdle(); rule.onAllNodesWithText("雾港旧案").onFirst().performSemanticsAction(SemanticsActions.OnClick); wait { shown("雨停了") }
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("创作")
            openChat(st { conversations.values.single() })
            // Reopening from the records tab must reuse the conversation rather than start a
            // second one.
            assertEquals(1, st { conversations.values.count { it.userId == u.id } })
        }
    }

    @Test fun sendStreamsRegenerateReplacesStopCutsShort() {
        val c = story(signedIn("bo"))
        open().use {
            openChat(c); ask(c, "沈砚，你怎么看")
            listOf("你的话音落下——“沈砚，你怎么看”", "「沈砚，你怎么看」——", "追问沈砚：然后呢？").forEach { assertTrue(it, shown(it)) }
            // Index 2 is the reply. Regenerating it keeps three messages: greeting, question and
            // the new reply.
            val old = last(c).id; msgMenu(2, "重新生成"); replied(c, old)
            assertEquals(3, st { c.messages.size })
            // The old reply was replaced, not kept alongside the new one, so its opening text
            // appears once.
            assertEquals(1, rule.onAllNodes(hasText("你的话音落下", substring = true)).fetchSemanticsNodes().size)
            say("这张当票是从死者怀里找到的，背面还写着一个地址，你认得吗"); wait { shown("“这张当票") }; click("停止"); see("发送")
            wait { last(c).status == "done" }
            // Stopping mid-reply still ends the stored message as done, but without options.
            assertTrue(last(c).options.isEmpty()) // cut before options_final
        }
    }

    @Test fun messageMenuEditRepairDeleteRewindBranch() {
        val c = story(signedIn("cy"), "", "第一问", "第一答", "第二问", "第二答")
        open().use {
            openChat(c)
            msgMenu(4, "编辑"); rule.onNode(hasSetTextAction() and hasText("第二答")).performTextReplacement("雾里有人\n白露：我看见了")
            click("保存"); see("雾里有人\n白露：我看见了")
            // AI 修复 separates the speech from the narration, leaving 我看见了 on its own.
            msgMenu(4, "编辑", "AI 修复"); see("我看见了") // the speech split from the narration
            msgMenu(4, "删除 / 回溯", "删除此条"); wait { !shown("我看见了") }
            // With the edited reply deleted, index 2 is 第一答. Rewinding to it removes the later 第二问
            // and keeps 第一答 itself.
            msgMenu(2, "删除 / 回溯", "回溯到此"); wait { !shown("第二问") }; see("第一答")
            assertEquals(listOf("第一问", "第一答"), said(c))
            // Branching from index 1, 第一问, makes a new conversation that holds only that line.
            msgMenu(1, "从这里分支"); see("雾港旧案（分支）"); wait { !shown("第一答") }
            assertEquals(listOf("第一问"), said(st { conversations.values.last() }))
        }
    }

    @Test fun settingsModelPickerAndCharacters() {
        val c = story(signedIn("dee"))
        Harness.useServer(backend.baseUrl)
        // Creates the character through the repository before launch, so it is listed under 角色.
        runBlocking { Repository(session, ApiClient(session)).saveCharacter(null, "阿青", "女", "卖花的姑娘", "", "") }
        open().use {
            openChat(c); menu("设置")
            rule.onNodeWithText("会话标题").performTextReplacement("夜探码头")
            click("角色扮演"); see("开发服的模拟模型"); click("开发服的模拟模型"); click("水月·多模态")
            rule.onNodeWithText("会话人格").performTextReplacement("沈砚：探长")
            click("保存设定"); see("夜探码头")
            // 水月·多模态 is stored as model 2. The title, mode and persona are saved by 保存设定.
            assertEquals(listOf("夜探码头", "roleplay", 2L, "沈砚：探长"), st { listOf(c.title, c.mode, c.modelId, c.persona) })
            // Choosing 水月·标准 from the picker alone stores model 1, without pressing 保存设定 again.
            click("水月·多模态"); click("水月·标准"); wait { st { c.modelId } == 1L }
            menu("角色"); see("阿青"); click("阿青"); click("加入"); see("角色已加入本剧情")
            // Joining adds a new persona line made of the character's name, a full-width colon and
            // its description.
            assertEquals("沈砚：探长\n阿青：卖花的姑娘", st { c.persona })
        }
    }

    @Test fun commentPanelRatesTheWorkAndComments() {
        val c = story(signedIn("cam"))
        open().use {
            openChat(c); click("评论"); see("未评分") // the work behind the chat loads after its messages
            // The fourth clickable child in the row of 未评分 sets the rating shown as 8 分; the store
            // records 8.
            rule.onNodeWithText("未评分").onParent().onChildren().filter(hasClickAction())[3].performClick(); see("8 分")
            type("说说你对这部作品的看法…", "线索在码头"); click("发表评价"); see("你已经评价过这部作品，感谢反馈"); see("线索在码头")
            assertEquals(8 to "线索在码头", st { works.values.first().comments.last().let { it.stars to it.content } })
        }
    }

    @Test fun saveListRestoreDelete() {
        val c = story(signedIn("eve"))
        open().use {
            openChat(c)
            // Saves at the greeting, before any exchange.
            msgMenu(0, "存档"); rule.onNodeWithText("存档名（可留空）").performTextInput("开场"); click("保存")
            ask(c, "你好")
            // Loading that save removes the later exchange, so said(c) is empty.
            menu("存档"); see("开场"); click("读档"); wait { !shown("你好") }
            assertTrue(said(c).isEmpty())
            menu("存档"); see("开场"); click("删除"); see("还没有存档")
            assertTrue(st { saves.isEmpty() })
        }
    }

    @Test fun summarizeIntoMemoryThenExportAsText() {
        val c = story(signedIn("fin"), "", "码头那具尸体是谁", "沈砚：还不知道。")
        open().use {
            openChat(c); menu("总结"); see("前情已归纳为长期记忆")
            assertTrue(st { c.memory }.startsWith("前情提要"))
            rule.onNodeWithContentDescription("导出").performClick()
            val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            var chooser: Intent? = null // the app asks for a permission at start too
            // Drains started activities until one is a chooser; an empty queue breaks out so
            // wait() can try again.
            wait { while (chooser == null) chooser = (app.nextStartedActivity ?: break).takeIf { it.action == Intent.ACTION_CHOOSER }; chooser != null }
            // The exported text travels inside the chooser's wrapped EXTRA_INTENT.
            @Suppress("DEPRECATION") val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            listOf("# 雾港旧案", "## 长期记忆\n\n前情提要", "码头那具尸体是谁").forEach { assertTrue(it, text.contains(it)) }
        }
    }

    @Test fun recordsPinRenameArchiveSearchDelete() {
        // Four stories are made; the destructuring keeps the first three for store checks.
        val u = signedIn("gil"); val (a, b, c) = listOf("甲案", "乙案", "丙案", "丁案").map { story(u, it) }
        // Clicks the clickable node inside the card titled title, then the named item.
        fun card(title: String, item: String) { rule.onNode(hasClickAction() and hasAnyAncestor(hasText(title))).performClick(); click(item) }
        val field = { rule.onNode(hasSetTextAction()) }
        open().use {
            click("聊天"); see("甲案")
            card("甲案", "置顶"); see("置顶"); wait { st { a.pinned } }
            card("乙案", "修改标题"); rule.onNode(hasSetTextAction() and hasText("乙案")).performTextReplacement("乙案·续"); click("确定")
            see("乙案·续"); assertEquals("乙案·续", st { b.title })
            card("丙案", "存档"); wait { !shown("丙案") }; assertTrue(st { c.archived })
            // The search runs on the IME action, not as text is typed.
            field().performTextInput("乙"); field().performImeAction(); wait { !shown("甲案") }; see("乙案·续")
            field().performTextReplacement(""); field().performImeAction(); see("甲案")
            card("甲案", "删除"); click("删除"); wait { !shown("甲案") }
            // Multi-select deletes the two remaining visible cards. Only the archived 丙案 is left,
            // and it is not listed, so the empty state shows.
            click("管理"); click("乙案·续"); click("丁案"); click("删除(2)"); click("删除"); see("还没有开始一段剧情")
            assertEquals(listOf("丙案"), st { conversations.values.map { it.title } })
        }
    }

    @Test fun readingOptionsChatFontScaleAndNoAutoScroll() {
        val c = story(signedIn("ivo"), "", *Array(30) { "第${it + 1}句" })
        session.chatFontScale = 1.3f; session.autoScroll = false
        open().use {
            openChat(c); see("第1句"); rule.waitForIdle()
            assertTrue(!shown("第30句")) // the list stays where it was
            val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
            rule.onNodeWithText("第1句").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            // 15 × 1.3 = 19.5, the scaled size of the message text.
            assertEquals(15f * 1.3f, layouts.single().layoutInput.style.fontSize.value, 0.01f) // bodyLarge × 1.3
        }
    }

    @Test fun refusedSendShowsTheServersMessageThenPollingBringsTheLateReply() {
        // An unknown mode makes the send fail, and the backend's message is shown.
        val c = story(signedIn("hal")); st { c.mode = "bad" }
        open().use {
            openChat(c); say("在吗"); see("模式不存在")
            st { addMessage(c, "assistant", "迟来的回复") }
            // The reply added directly to the store arrives by polling, and the error goes away.
            see("迟来的回复"); wait { !shown("模式不存在") }
        }
    }
}

/** The rules the chat rests on, through ChatViewModel and ApiClient.streamChat. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest : ChatBase() {
    /**
     * Unlike the other until helpers, this one does not assert; callers check the outcome
     * afterwards.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
    private fun vm(url: String, id: Long): ChatViewModel {
        session.baseUrl = url
        // Waits for the first message load, so tests start from the loaded conversation.
        return ChatViewModel(Repository(session, ApiClient(session)), id).also { vm -> until { vm.messages.isNotEmpty() } }
    }

    @Test fun framesBuildTheReplyResetDropsItDoneAndUserMessageDedupeErrorEnds() {
        // Wraps each JSON body in a data: line followed by a blank line, making one frame per
        // argument.
        fun f(vararg frames: String) = frames.joinToString("") { "data: {\"type\":$it}\n\n" }
        val user = """"user_message","message":{"id":10,"role":"user","content":"hi"}"""
        val done = """"done","message":{"id":11,"role":"assistant","content":"终"}"""
        // Each chat request takes the next scripted stream, so the three sends below see them in
        // order.
        val streams = ConcurrentLinkedQueue(listOf(
            f(user, user, """"reasoning","text":"想"""", """"segment_start","index":2,"speaker":"甲"""", """"delta","index":2,"text":"废"""",
                """"reset"""") + "event: seg\n" + f(""""segment_start","index":1,"kind":"dialogue","speaker":"乙","gender":"f","color":"#c33"""") +
                "data: {\"type\":\"delta\",\"index\":1,\ndata: \"text\":\"你好\"}\n\ndata: not json\n\n" +
                f(""""option_delta","index":1,"text":"走"""", """"options_final","options":["甲","乙"]""", """"option_delta","index":2,"text":"丙"""") +
                "data: {\"type\":\"delta\",\"index\":0,\"text\":\"旁白\"}", // no blank line at the end
            f(done, done), f(""""error","message":"额度不足"""")))
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = when (ex.requestURI.path) {
                    "/api/conversations/1/chat" -> streams.poll()
                    "/api/conversations/1" -> """{"conversation":{"id":1},"messages":[{"id":1,"role":"assistant","content":"开场"}]}"""
                    else -> """{"models":[]}"""
                }.toByteArray()
                // Content length is the exact byte count, so the response ends after the stream.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val vm = vm("http://localhost:${server.address.port}", 1)
            // Two streams left means the first was consumed.
            vm.send("hi"); until { streams.size == 2 && !vm.streaming.active }
            // The repeated user_message adds id 10 only once.
            assertEquals(listOf(1L, 10L), vm.messages.map { it.id })
            // After the reset, neither 想 nor 甲's 废 remains. The split frame gives 你好, the bad
            // frame is skipped, and the unterminated last frame still adds 旁白. Segment 0 comes
            // before 1, option 丙 is added after options_final, and the text runs in arrival order.
            assertEquals(StreamingUi(false, listOf(StreamSegment(text = "旁白"), StreamSegment("dialogue", "乙", "你好", "f", "#c33")),
                listOf("甲", "乙", "丙"), "", "你好旁白", vm.streaming.startedAt), vm.streaming)
            vm.send("again"); until { streams.size == 1 && !vm.streaming.active }
            assertEquals(listOf(1L, 10L, 11L), vm.messages.map { it.id })
            // Two done frames add message 11 once, clear the streaming state, and make the message
            // count 3.
            assertEquals(StreamingUi() to 3, vm.streaming to vm.conversation?.messageCount)
            vm.send("more"); until { vm.error.isNotEmpty() }
            // An error frame sets the error text and ends streaming.
            assertEquals("额度不足" to false, vm.error to vm.streaming.active)
        } finally { server.stop(0) }
    }

    @Test fun aStreamStartedWhileAStoppedOneUnwindsStaysStoppableAndTheStoppedOneEndsQuietly() {
        val c = story(signedIn("ned"))
        session.baseUrl = backend.baseUrl
        val repo = Repository(session, ApiClient(session))
        val started = CountDownLatch(1)
        val secondFrames = ConcurrentLinkedQueue<String>()
        runBlocking(Dispatchers.IO) {
            var second: Job? = null
            repo.chat(c.id, "一") { // stop, then send again before this reader has seen its cut
                if (second == null) {
                    repo.stopStream()
                    second = launch { repo.chat(c.id, "二") { secondFrames += it.str("type"); started.countDown() } }
                    started.await(10, TimeUnit.SECONDS)
                }
            }
            // Once the first call returns, stopping again must end the second stream too.
            repo.stopStream(); second!!.join()
        }
        // The second stream delivered frames but no done, so the stop cut it short.
        assertTrue(secondFrames.isNotEmpty() && "done" !in secondFrames)
    }

    @Test fun rewindKeepsTheMessageOnlyWhenNotInclusive() {
        val c = story(signedIn("ray"), "", "问一", "答一", "问二")
        val vm = vm(backend.baseUrl, c.id)
        // Messages are greeting, 问一, 答一 and 问二. Rewinding to 问二 without inclusive removes it,
        // leaving three messages.
        vm.rewindTo(vm.messages[2], inclusive = false); until { vm.messages.size == 3 }
        assertEquals(listOf("问一", "答一"), vm.messages.drop(1).map { it.content })
        // Rewinding inclusively to 问一 removes it and everything after, leaving only the greeting.
        vm.rewindTo(vm.messages[1], inclusive = true); until { vm.messages.size == 1 }
        assertEquals(1, vm.messages.size)
    }
}
