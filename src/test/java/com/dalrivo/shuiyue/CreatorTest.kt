/*
 * Drives the app's creator centre and character-card screens under Robolectric, against the server
 * reached at backend.baseUrl, and checks the results in that server's Store. CreatorTest launches
 * MainActivity and walks the work editor's steps with Compose test actions. It answers image
 * pickers by dispatching results through the activity result registry, then waits on Store fields
 * read under the store's lock. CreatorRulesTest skips the UI and calls Repository and the view
 * models directly, running the main looper by hand until their state settles. Every test signs a
 * user in before it launches the app or first uses the repository.
 */
package com.dalrivo.shuiyue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import backend.Store
import backend.startConversation
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.vm.CharactersViewModel
import com.dalrivo.shuiyue.ui.vm.CreateViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The creator centre and character cards, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreatorTest : MainBase() {
    private fun launchApp(): ActivityScenario<MainActivity> {
        // Points Harness at the server before the activity starts, then blocks until the creator
        // tab's label is visible, so each test begins from a loaded home screen.
        Harness.useServer(backend.baseUrl); return ActivityScenario.launch(MainActivity::class.java).also { see("创作") }
    }
    /**
     * Scrolls the labelled field into view before typing, because the editor's longer steps put
     * some fields below the fold.
     */
    private fun fill(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun desc(d: String) = rule.onNodeWithContentDescription(d).performClick()
    /**
     * Store is shared with the server's request threads, so every test read or write holds the
     * store's monitor; the block's value is returned.
     */
    private fun <T> st(f: Store.() -> T): T = synchronized(store) { store.f() }
    /**
     * Polls the store condition under the lock for up to 30 s; Compose's waitUntil fails the test
     * on timeout.
     */
    private fun until(ok: Store.() -> Boolean) = rule.waitUntil(30_000) { st(ok) }
    /**
     * Sends back through the activity's dispatcher, so back callbacks registered by screens run as
     * they would on a real press.
     */
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Answers the image picker the editor has just opened with a picked file. */
    private fun pick(s: ActivityScenario<MainActivity>) {
        // Lets the click that opened the picker finish, so Robolectric has recorded the launch
        // read on the next lines.
        rule.waitForIdle()
        s.onActivity { a ->
            val f = File(a.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
            // The recorded launch carries the request code the registry needs to route the result
            // to the editor's launcher.
            val req = shadowOf(a).nextStartedActivityForResult
            // The four bytes are arbitrary; the test later checks only that the uploaded URLs
            // start with /uploads/.
            a.activityResultRegistry.dispatchResult(req.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    /**
     * Covers all editor steps, saves a draft and checks each stored field, publishes it, then
     * finds it by search as a second user.
     */
    @Test fun writeANewWorkSaveADraftThenPublishItForOthers() {
        val u = signedIn("nan")
        launchApp().use { s ->
            click("创作"); desc("新建作品"); see("简易创作")
            // Choosing a size ratio opens the cover picker, which pick answers.
            rule.onNode(hasText("尺寸比例 4:3", substring = true)).performClick(); pick(s)
            tap("请选择作品语言"); tap("中文"); tap("请选择性别"); tap("女性向")
            fill("作品名", "雨巷"); fill("作品简介", "撑伞走过青石板"); click("下一步")
            fill("角色名", "阿沅"); fill("人物设定", "撑伞的姑娘"); fill("姓名", "书生")
            tap("世界观"); fill("世界名称与设定", "江南"); tap("主线情节设定"); fill("主要目标与情节", "寻找丢失的伞")
            click("下一步"); see("03  追加设定")
            // The three add buttons are addressed by position: 0 adds an opening, 1 a regex rule,
            // 2 a CG slot; reordering the sections would shift these indices.
            rule.onAllNodesWithText("添加")[0].performClick(); fill("开场白", "细雨落在巷口。")
            rule.onAllNodesWithText("添加")[1].performClick(); fill("正则表达式", "状态栏.*"); fill("替换文本", "")
            rule.onAllNodesWithText("添加")[2].performScrollTo().performClick(); desc("上传 CG"); pick(s)
            // The upload placeholder vanishes once the CG upload has finished, which must happen
            // before the next step is opened.
            rule.waitUntil(30_000) { !shown("点击左侧上传图片") }
            // The tag text mixes a full-width comma and a space; the later assertion expects three
            // tags, so both act as separators.
            click("下一步"); fill("标签", "江南，雨 伞"); tap("默认游玩模型"); click("水月·多模态")
            click("保存"); see("草稿")
            // The test keeps this record and later waits on its status, so it relies on saves
            // updating the stored object in place.
            val w = st { works.values.first { it.name == "雨巷" } }
            st {
                // The model picked on step four is stored as the text id "2", not as a number.
                assertEquals(listOf("draft", listOf("江南", "雨", "伞"), "2", "中文", "女性向", "细雨落在巷口。"),
                    listOf(w.status, w.tags, w.modelId, w.language, w.gender, w.greeting))
                assertEquals(listOf("阿沅", "书生", "江南", "寻找丢失的伞"), listOf(w.characters[0]["name"]!!.jsonPrimitive.content,
                    w.hero!!["name"]!!.jsonPrimitive.content, w.world!!["name"]!!.jsonPrimitive.content, w.mainline))
                assertTrue(w.coverUrl.startsWith("/uploads/") && w.cgs.single()["url"]!!.jsonPrimitive.content.startsWith("/uploads/"))
                assertEquals("状态栏.*", (w.regexes.single() as JsonObject)["pattern"]!!.jsonPrimitive.content)
            }
            // Publishing goes through the editor's save-and-publish dialog; the test waits until
            // the server has changed the status.
            click("编辑"); click("保存与发布"); tap("发布到探索页"); click("保存"); until { w.status == "published" }
        }
        // Saving a token issued for a new user switches the session, so the next launch runs as
        // that user.
        val other = st { createUser("ola", "pass-123", "", "ola@x.dev") }
        session.saveAuth(st { issueToken(other) }, null)
        // Matching the text together with a set-text action picks the search field rather than a
        // result; the IME action submits the query, and the intro proves the published work is
        // found.
        launchApp().use { type("搜索作品", "雨巷"); rule.onNode(hasText("雨巷") and hasSetTextAction()).performImeAction(); see("撑伞走过青石板") }
    }

    @Test fun editAWorkSeeItOnItsDetailPageThenDeleteIt() {
        val u = signedIn("pei")
        // The favourite entry makes the work appear under the profile's favourites list, which the
        // test visits after editing.
        val w = st { newWork(u, "青石巷").apply { intro = "旧的简介"; favoritedBy[u.id] = 1L } }
        launchApp().use { s ->
            click("创作"); see("旧的简介"); click("编辑"); see("编辑作品")
            // The dialog ancestor limits the match to the editor's field, because the card behind
            // it still shows the old intro.
            rule.onNode(hasText("旧的简介") and hasAnyAncestor(isDialog())).performTextReplacement("新的简介")
            click("保存与发布"); click("保存"); until { w.intro == "新的简介" }
            click("我的"); rule.onAllNodesWithText("收藏").onFirst().performClick(); see("青石巷"); click("青石巷")
            // The first back leaves the detail page and the second leaves the favourites list.
            see("开始聊天"); see("新的简介"); back(s); back(s); see("创作")
            // The second delete, inside the dialog, is the confirmation.
            click("创作"); see("新的简介"); click("删除"); rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            // Checks both the UI and the store, so a card removed only locally would fail.
            gone("新的简介"); until { w.id !in works }
        }
    }

    /**
     * A one-line brief fills the form; the shown cost of 0.14 is the default model's price.
     */
    @Test fun aiDraftFillsTheFormFromTheBrief() {
        signedIn("qiu")
        launchApp().use {
            click("创作"); desc("新建作品"); click("角色与背景")
            fill("用一句话描述你想要的恋爱/剧情/男性向", "雨夜古城，失忆的剑客寻找仇人"); click("生成")
            see("清除草稿"); see("雨夜古城的主角"); see("上次生成消耗 0.14 灵汐")
            click("基础设定"); see("雨夜古城"); click("取消")
        }
    }

    /**
     * With the default model a generation costs 0.14, so 0.28 shows the pick survived leaving step
     * two and returning.
     */
    @Test fun theCreationModelPickedOnStepTwoOutlastsAVisitToStepThree() {
        signedIn("qin")
        launchApp().use {
            click("创作"); desc("新建作品"); click("角色与背景")
            // The old label disappearing confirms the menu closed with the new model selected.
            see("水月·标准"); click("水月·标准"); click("水月·多模态"); gone("水月·标准")
            click("追加设定"); click("角色与背景"); see("水月·多模态")
            fill("用一句话描述你想要的恋爱/剧情/男性向", "雨夜古城，失忆的剑客寻找仇人"); click("生成")
            see("上次生成消耗 0.28 灵汐"); click("取消") // the picked model's price, twice the first one's
        }
    }

    @Test fun startAChatFromAnOwnWork() {
        val u = signedIn("ran")
        // The draft status shows that the author can chat with an unpublished work; the opening
        // line is the first thing the chat shows.
        st { newWork(u, "青石巷").apply { status = "draft"; openings = listOf("巷口的雨还没停。") } }
        launchApp().use { s -> click("创作"); see("青石巷"); click("开聊"); see("巷口的雨还没停。"); back(s); see("创作") }
    }

    @Test fun characterCardsCreateEditDeleteAndJoinAStoryChat() {
        val u = signedIn("sun")
        // Creates a conversation on the first stored work directly in the store, so the chat list
        // already has a thread to open.
        val c = st { startConversation(this, u, works.values.first(), "", null, true) }
        launchApp().use { s ->
            click("我的"); click("角色卡"); see("还没有角色卡")
            desc("手动创建"); fill("角色名", "阿青"); fill("人设", "卖花的姑娘"); click("保存角色卡"); gone("新建角色卡"); see("卖花的姑娘")
            see("编辑"); click("编辑"); rule.onNode(hasText("卖花的姑娘") and hasAnyAncestor(isDialog())).performTextReplacement("卖伞的姑娘"); click("保存角色卡"); gone("编辑角色卡"); see("卖伞的姑娘")
            desc("手动创建"); fill("角色名", "小白"); click("保存角色卡"); gone("新建角色卡"); see("小白")
            // Deleting the first card removes the later one, so the newest card is listed first.
            rule.onAllNodesWithText("删除")[0].performClick(); rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            gone("小白"); desc("返回")
            // Waits for the chat's existing text to render before the menu is opened.
            click("聊天"); see(c.title); click(c.title); rule.waitUntil(30_000) { rule.onAllNodes(hasText("雨停了", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("菜单").performClick(); click("角色"); see("阿青"); click("阿青"); click("加入"); see("角色已加入本剧情")
            // Joining appends the card to the conversation's persona as name, full-width colon,
            // setting, and the edited setting is what gets appended.
            assertTrue(st { c.persona }.endsWith("阿青：卖伞的姑娘"))
            back(s); see("创作")
        }
    }
}

/** The rules the creator centre rests on, through its view models and the repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreatorRulesTest : MainBase() {
    /**
     * Lazy so that it is built after signedIn; the test then signs in a second user on the same
     * instance, so requests take whatever token the session holds at call time.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); session.let { Repository(it, ApiClient(it)) } }
    /**
     * There is no Compose rule to wait on here, so the main looper is idled by hand to let
     * view-model coroutines run; the final assert fails with "timed out".
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", what())
    }

    @Test fun payloadTagsTextBecomeAListModelIdStaysTextAndADraftIsOnlyTheAuthors() = runBlocking {
        signedIn("tao")
        // The tags arrive as one string with an ASCII comma and a full-width comma; coverSeed is
        // an Int.
        val app = repo.saveMyApp(null, mapOf("name" to "雨巷", "tags" to "江南, 雨，伞", "modelId" to "2", "status" to "draft",
            "hero" to JsonObject(emptyMap()), "coverSeed" to 3))
        assertEquals(listOf("雨巷", "2", "draft", 3), listOf(app.name, app.modelId, app.status, app.coverSeed))
        assertEquals(listOf("江南", "雨", "伞"), app.tags)
        assertTrue(repo.myApps().apps.any { it.id == app.id })
        signedIn("uma")
        // The other user does not see the author's draft in the public list, and saving with its
        // id fails.
        assertTrue(repo.apps().apps.none { it.id == app.id })
        assertTrue(runCatching { repo.saveMyApp(app.id, mapOf("name" to "抢来的")) }.isFailure)
    }

    @Test fun saveWithoutANameFailsAndABlankBriefAsksNothing() {
        signedIn("vic")
        val vm = CreateViewModel(repo); until { !vm.loading }
        // The error is set asynchronously, hence the poll.
        vm.save(null, mapOf("name" to "", "status" to "published")) { }; until { vm.error.isNotBlank() }
        assertEquals("请填写作品名", vm.error)
        // A blank brief is rejected at once: right after the call nothing is loading and no draft
        // is set.
        vm.generateDraft(" ", null); assertEquals(null, vm.draft); assertEquals(false, vm.draftLoading)
        val cards = CharactersViewModel(repo); until { !cards.loading }
        // A whitespace-only name fails synchronously, with saving never left true.
        cards.save(null, " ", "", "", "", "") { }
        assertEquals(listOf("角色名不能为空", false), listOf(cards.error, cards.saving))
    }
}
