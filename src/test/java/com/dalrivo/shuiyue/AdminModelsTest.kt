/*
 * Drives the console's model configuration page through the Compose test rule, using the AdminBase
 * helpers console, page, field, tap, see and gone. It checks each outcome from two other sides:
 * the model list the app fetches through Repository, and the backend's stored state, which it
 * reads under the store's lock. The tests add, check, test, disable and delete a chat model; add
 * image and voice models and put one in the translate chain; and reorder the moderation chain. The
 * last test calls ModelTestCall directly to check its toasts and its marker.
 */
package com.dalrivo.shuiyue

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import backend.modelState
import backend.obj
import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.ui.admin.AdminCtx
import com.dalrivo.shuiyue.ui.admin.ModelTestCall
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The console's models page, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminModelsTest : AdminBase() {
    /**
     * Lazy, so it is built on first use from the session set up by then.
     */
    private val repo by lazy { session.let { Repository(it, ApiClient(it)) } }
    /**
     * Names of the models the app side lists, polled by the waits below until an add or a disable
     * shows there.
     */
    private fun picker() = runBlocking { repo.models() }.models.map { it.name }
    /**
     * Scrolls the first scrollable node until a node with the text is in view, and throws if none
     * matches; the voice-model wait uses that throw as its poll condition.
     */
    private fun scrollTo(text: String) { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }
    /**
     * Clicks the last of several nodes with the same label, in semantics order.
     */
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    @Test fun chatModelAddCheckTestDisableDeleteAndTheAppsModelPickerFollows() {
        console(); page("模型配置"); see("水月·多模态")
        rule.onAllNodesWithText("添加").onFirst().performClick()
        field("名称", "水月·极速"); field("模型 ID", "dev-fast"); field("接口地址", "ftp://x"); tap("保存"); gone("添加对话模型"); see("水月·极速")
        // The picker is fed asynchronously, so the new model is polled for up to ten seconds.
        rule.waitUntil(10_000) { "水月·极速" in picker() }
        scrollTo("水月·极速"); last("检测")
        see("自动禁用"); seeIn("接口地址无效")
        last("连通测试"); seeIn("连通失败：接口地址无效")
        // Stopping the model must drop it from the app's picker, which the next wait confirms.
        last("更多"); tap("停用"); see("已停用")
        rule.waitUntil(10_000) { "水月·极速" !in picker() }
        // The earlier toast has to leave before the row's menu is opened again.
        gone("已更新"); last("更多"); tap("删除"); tap("确定"); gone("水月·极速")
    }

    @Test fun imageAndVoiceModelsAddAndTheTranslateChainTakesAModel() {
        console(); page("模型配置"); see("水月·多模态")
        // Once the empty image section is in view, index 1 picks the second add button, which is
        // the image section's.
        scrollTo("还没有图片模型"); rule.onAllNodesWithText("添加")[1].performClick()
        field("名称", "绘图一号"); field("模型 ID", "img-1"); tap("保存"); gone("添加图片模型"); see("绘图一号"); gone("已保存")
        scrollTo("还没有语音转文字模型"); last("添加")
        field("名称", "听写一号"); field("模型 ID", "stt-1"); tap("保存"); gone("添加语音模型")
        // The new row can take a while to appear, so scrolling is retried until it stops throwing.
        rule.waitUntil(10_000) { runCatching { scrollTo("听写一号") }.isSuccess }; see("stt-1") // its row's figures show
        scrollTo("翻译模型"); rule.onAllNodesWithText("添加模型").onFirst().performClick(); rule.onAllNodesWithText("加入").onFirst().performClick(); see("已选 1 个模型")
        synchronized(store) {
            val s = modelState(store)
            // Expects exactly one image model, one voice model, and a translate chain holding
            // model id 1; names are stored as JSON strings, whose toString keeps the quotes, hence
            // the trim.
            assertEquals(listOf(listOf("绘图一号"), listOf("听写一号"), listOf(1L)), listOf(s.rows.getValue("image-models").values.map { it["name"]!!.toString().trim('"') },
                s.rows.getValue("voice-models").values.map { it["name"]!!.toString().trim('"') }, s.chains.getValue("translate")))
        }
    }

    /** The moderation chain: models join at the end and ↑ saves the whole new order. */
    @Test fun moderationChainReordersAndSavesTheWholeOrder() {
        console(); page("模型配置"); see("水月·多模态"); scrollTo("违规检测模型")
        for (n in 1..2) {
            // The OnClick semantics action is used rather than a touch click, so the button need
            // not be visible or uncovered.
            rule.onAllNodesWithText("添加模型").onLast().performSemanticsAction(SemanticsActions.OnClick); see("加入")
            // Each pass adds the first offered model, so the count reads 1 and then 2.
            rule.onAllNodesWithText("加入").onFirst().performClick(); see("已选 $n 个模型")
        }
        // Moving the last entry up swaps the two, and the wait expects the stored chain to be [2,
        // 1], the whole new order.
        rule.onAllNodesWithText("↑").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { synchronized(store) { modelState(store).chains.getValue("moderation") } == listOf(2L, 1L) }
    }

    /** The test call's two outcomes: a reply is toasted as a success, a refusal as an error; either way the marker clears. */
    @Test fun modelTestCallToastsTheReplyOrTheErrorAndClearsTheMarker() {
        Harness.useServer(backend.baseUrl)
        val boss = signedIn("boss"); synchronized(store) { boss.role = "admin" }
        // This AdminApi carries a token issued directly by the store for the promoted user, so no
        // sign-in is needed.
        val api = AdminApi(SessionStore(app).apply { baseUrl = backend.baseUrl }, app).also { it.token = synchronized(store) { store.issueToken(boss) } }
        val toasts = mutableListOf<Pair<String, Boolean>>()
        val ctx = AdminCtx(api) { msg, err -> toasts += msg to err }
        // Starts non-zero so the test can see ModelTestCall set it back to 0.
        val testing = mutableStateOf(1L)
        // Id 1 is an existing model and 99 is not; each call runs to completion before the next
        // starts.
        for (id in listOf(1L, 99L)) runBlocking { ModelTestCall(ctx, obj("id" to id, "modelId" to "dev-standard"), testing)() }
        // Four checks at once: the first toast starts with the success text and is not an error,
        // the second is the not-found message, and the marker ends at 0.
        assertEquals(listOf(true, false, true, false), listOf(toasts[0].first.startsWith("连通正常"), toasts[0].second, toasts[1].first == "模型不存在", testing.value != 0L))
        assertTrue(toasts[1].second)
    }
}
