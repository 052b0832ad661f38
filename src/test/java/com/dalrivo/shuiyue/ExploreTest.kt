/*
 * Tests of the main screen, run against a test backend whose store the tests read and write
 * directly, each access under synchronized(store). MainBase extends SignInBase: signedIn writes a
 * user and a token into the store and the session, and open then launches MainActivity already
 * past sign-in. It also adds text-based wait, check and tap helpers. ExploreTest drives search,
 * category chips, the detail page, favourites and the creator centre through Compose semantics.
 * ExploreRulesTest builds the view models over a Repository and polls them while idling the main
 * looper. RandomTest covers the random page through to its chat.
 */
package com.dalrivo.shuiyue

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import backend.UserRec
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.ui.components.ToastCenter
import com.dalrivo.shuiyue.ui.vm.AppDetailViewModel
import com.dalrivo.shuiyue.ui.vm.ExploreViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in from the start (a token the stand-in issued), on the main screen. */
abstract class MainBase : SignInBase() {
    val store get() = backend.store
    @Before fun quiet() { ToastCenter.clear(); ErrorBus.clear() } // app-wide overlays outlive a test
    fun signedIn(name: String, nick: String = name): UserRec = synchronized(store) {
        store.createUser(name, "pass-123", nick, "$name@x.dev").also { session.saveAuth(store.issueToken(it), null) }
    }
    /**
     * Only open fills this, and close shuts it after each test; it stays null when a test launches
     * its own scenario.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }
    /**
     * The server URL is set before launch so the app's first requests reach the backend; waiting
     * for 创作 means callers start on a loaded main screen.
     */
    fun open() { Harness.useServer(backend.baseUrl); scenario = ActivityScenario.launch(MainActivity::class.java); see("创作") }
    /**
     * Waits up to 10 seconds until no node carries exactly this text; waitUntil throws on timeout,
     * failing the test.
     */
    fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * A single check with no waiting, used where absence or presence is expected at once.
     */
    fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view first so rows below the fold can be clicked; onNodeWithText fails
     * if no node or several nodes carry the text.
     */
    fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Looks a work up by name in the store; first throws if no work has that name.
     */
    fun work(name: String) = synchronized(store) { store.works.values.first { it.name == name } }
    /**
     * Writes each favourite straight into the work's favoritedBy map, keyed by user id with the
     * current time as value; a repeated name only overwrites its entry.
     */
    fun favourite(u: UserRec, vararg names: String) = names.forEach { work(it).favoritedBy[u.id] = System.currentTimeMillis() }
}

/** The main screen's jobs, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExploreTest : MainBase() {
    private val fog = "民国侦探 · 一桩二十年前的悬案"      // 雾港旧案's line in the list
    private val star = "科幻冒险 · 在废弃星港里捡到一位 AI" // 星海拾荒者's
    private val sakura = "校园恋爱 · 毕业前的最后一个春天"  // 樱花坡的约定's

    /**
     * The IME action on 星海 narrows the list to the 星海拾荒者 row. 清除 brings back the full list before
     * the 恋爱 chip leaves only 樱花坡的约定 of the three tracked rows.
     */
    @Test fun searchAndCategoryChipFilterTheList() {
        signedIn("ivy"); open(); see(fog)
        type("搜索作品", "星海"); rule.onNodeWithText("星海").performImeAction()
        see(star); gone(fog)
        rule.onNodeWithContentDescription("清除").performClick(); see(fog)
        click("恋爱"); see(sakura); gone(fog); gone(star)
    }

    /**
     * The favourite is seeded before launch, so 我的 → 收藏 shows 1 部 and leads to the work. A like
     * moves the label from ♡310 to ♥311, that is one more, and the favourite toggles off and back
     * on. The final assert proves both ended set in the store.
     */
    @Test fun detailLikeFavouriteAndRate() {
        val u = signedIn("kim"); favourite(u, "雾港旧案"); open()
        // onFirst takes the first node labelled 收藏, as the text can appear on more than one node
        // of the 我的 page.
        click("我的"); rule.onAllNodesWithText("收藏").onFirst().performClick(); see("1 部"); click("雾港旧案")
        val w = work("雾港旧案")
        see("点赞 ♡310"); tap("点赞 ♡310"); see("点赞 ♥311")
        tap("已收藏 ✓"); see("收藏"); tap("收藏"); see("已收藏 ✓")
        // The rating has no on-screen result to wait for, so the store's ratings entry for u is
        // polled until it reads 8.
        tap("8"); rule.waitUntil(10_000) { synchronized(store) { w.ratings[u.id] == 8 } }
        synchronized(store) { assertTrue(u.id in w.likedBy && u.id in w.favoritedBy) }
    }

    /**
     * Two favourites give 2 部; typing 星海 into the favourites search drops 樱花坡的约定, and the
     * remaining row opens the detail page with its ♡90 like count.
     */
    @Test fun favouritesListFiltersAndOpensAWork() {
        val u = signedIn("lin"); favourite(u, "樱花坡的约定", "星海拾荒者"); open()
        click("我的"); rule.onAllNodesWithText("收藏").onFirst().performClick()
        see("樱花坡的约定"); see("星海拾荒者"); see("2 部")
        type("搜索收藏", "星海"); gone("樱花坡的约定")
        click("星海拾荒者"); see("开始聊天"); see("点赞 ♡90")
    }

    /**
     * u's draft 青石巷 shows in 创作 with a 草稿 tag while the seeded 雾港旧案 does not. The 我的 grid then
     * routes to the 图库 placeholder and, after 返回, to the random page.
     */
    @Test fun creatorCentreListsOwnWorksAndMeGridLeadsToRoutes() {
        val u = signedIn("mo", "墨白")
        synchronized(store) { store.newWork(u, "青石巷").status = "draft" }
        open(); click("创作"); see("青石巷"); see("草稿")
        assertTrue(!shown("雾港旧案"))
        click("我的"); see("墨白")
        click("图库"); see("图库 即将开放")
        rule.onNodeWithContentDescription("返回").performClick(); click("随机一部"); see("换一部")
    }
}

/** The rules the jobs rest on, through the app's view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExploreRulesTest : MainBase() {
    /**
     * Lazy so useServer has set the URL before the ApiClient is built; both it and the Repository
     * take the test's session, which holds the token signedIn saved.
     */
    private val repo by lazy { Harness.useServer(backend.baseUrl); session.let { Repository(it, ApiClient(it)) } }
    /**
     * Retries for up to 10 seconds, idling the main looper between tries so work posted there
     * runs, then asserts once more so a timeout fails with "timed out".
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", what())
    }
    /**
     * Settled means loading has finished and at least one app is listed; a selection that yields
     * no apps would end in a timeout.
     */
    private fun ExploreViewModel.settled() = until { !loading && apps.isNotEmpty() }

    /**
     * Under "new" the three newest seeded works lead. The 冒险 category keeps two works, newest
     * first, and "hot" reverses them to 龙脊山远征, 星海拾荒者. Back on 全部, all 6 seeded works return
     * ordered by heat.
     */
    @Test fun rankingAndCategoryOrderAndFilterAsAsked() {
        signedIn("nia")
        val vm = ExploreViewModel(repo, session); vm.settled()
        vm.selectRanking("new"); vm.settled()
        assertEquals(listOf("星海拾荒者", "樱花坡的约定", "月下相逢"), vm.apps.take(3).map { it.name })
        // A list equals its own sortedByDescending copy only when it is already in that order,
        // since ties keep their positions.
        assertEquals(vm.apps.sortedByDescending { it.createdAt }, vm.apps)
        vm.selectCategory("冒险"); vm.settled()
        assertEquals(listOf("星海拾荒者", "龙脊山远征"), vm.apps.map { it.name })
        vm.selectRanking("hot"); vm.settled()
        assertEquals(listOf("龙脊山远征", "星海拾荒者"), vm.apps.map { it.name })
        vm.selectCategory("全部"); vm.settled()
        assertEquals(6, vm.apps.size)
        assertEquals(vm.apps.sortedByDescending { it.heat }, vm.apps)
    }

    /**
     * Each toggle waits on the view model's flag, then checks the count moved by exactly one from
     * the seeded value and came back to it.
     */
    @Test fun likeAndFavouriteCountUpThenDown() {
        signedIn("ola")
        val vm = AppDetailViewModel(repo, work("月下相逢").id); until { vm.app != null }
        val likes = vm.app!!.likes; val favs = vm.app!!.favorites
        vm.toggleLike(); until { vm.app!!.liked }; assertEquals(likes + 1, vm.app!!.likes)
        vm.toggleLike(); until { !vm.app!!.liked }; assertEquals(likes, vm.app!!.likes)
        vm.toggleFavorite(); until { vm.app!!.favorited }; assertEquals(favs + 1, vm.app!!.favorites)
        vm.toggleFavorite(); until { !vm.app!!.favorited }; assertEquals(favs, vm.app!!.favorites)
    }

    /**
     * Eight new works plus the six seeded make 14. The first page holds 12, so pages is 2; one
     * loadMore adds the last 2 on page 2. A second loadMore past the end leaves page 2 and 14
     * apps, with nothing repeated.
     */
    @Test fun pagingReachesItsEnd() {
        val u = signedIn("pia")
        synchronized(store) { repeat(8) { store.newWork(u, "短篇$it") } }
        val vm = ExploreViewModel(repo, session); vm.settled()
        assertEquals(12 to 2, vm.apps.size to vm.pages)
        vm.loadMore(); until { !vm.loading && vm.page == 2 }
        assertEquals(14, vm.apps.size)
        vm.loadMore(); until { !vm.loading }
        assertEquals(2 to 14, vm.page to vm.apps.size)
    }
}

/** The random page, whose 开始聊天 navigates from the screen's own coroutine after its call. */
@RunWith(RobolectricTestRunner::class)
class RandomTest : MainBase() {
    override fun effects() = onMainThread()

    /**
     * Drafting every work but 雾港旧案 and 长安不夜 leaves two candidates, so whichever is drawn first,
     * 换一部 must show the other. 开始聊天 is proven by a conversation appearing in the store. The first
     * six characters of its first message are then awaited as a substring on screen.
     */
    @Test fun randomDrawsAWorkAndAnotherOnRedrawThenStartsItsChat() {
        signedIn("jay")
        synchronized(store) { store.works.values.filter { it.name !in setOf("雾港旧案", "长安不夜") }.forEach { it.status = "draft" } }
        open()
        rule.onNodeWithContentDescription("随机一部").performClick(); see("换一部")
        val names = listOf("雾港旧案", "长安不夜")
        // first throws, failing the test, if neither name is on screen.
        val first = names.first { shown(it) }
        click("换一部"); see(names.first { it != first }); gone(first)
        click("开始聊天"); rule.waitUntil(30_000) { synchronized(store) { store.conversations.values.isNotEmpty() } }
        // single fails if the tap created more than one conversation.
        val greeting = synchronized(store) { store.conversations.values.single().messages.first().content }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(greeting.take(6), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; see("换一部") // the random page stays below the chat
        rule.onNodeWithContentDescription("返回").performClick(); see("创作") // closes on the main screen, as the others
    }
}
