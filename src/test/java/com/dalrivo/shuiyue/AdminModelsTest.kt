package com.dalrivo.shuiyue

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import backend.modelState
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 19, job 4: the console's models page, from the app's start against the stand-in, as its admin. */
@RunWith(RobolectricTestRunner::class)
class AdminModelsTest : AdminBase() {
    private val repo by lazy { session.let { Repository(it, ApiClient(it)) } }
    private fun picker() = runBlocking { repo.models() }.models.map { it.name }
    private fun scrollTo(text: String) { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    @Test fun chatModelAddCheckTestDisableDeleteAndTheAppsModelPickerFollows() {
        console(); page("模型配置"); see("水月·多模态")
        rule.onAllNodesWithText("添加").onFirst().performClick()
        field("名称", "水月·极速"); field("模型 ID", "dev-fast"); field("接口地址", "ftp://x"); tap("保存"); gone("添加对话模型"); see("水月·极速")
        rule.waitUntil(10_000) { "水月·极速" in picker() }
        scrollTo("水月·极速"); last("检测")
        see("自动禁用"); seeIn("接口地址无效")
        last("连通测试"); seeIn("连通失败：接口地址无效")
        last("更多"); tap("停用"); see("已停用")
        rule.waitUntil(10_000) { "水月·极速" !in picker() }
        gone("已更新"); last("更多"); tap("删除"); tap("确定"); gone("水月·极速")
    }

    @Test fun imageAndVoiceModelsAddAndTheTranslateChainTakesAModel() {
        console(); page("模型配置"); see("水月·多模态")
        scrollTo("还没有图片模型"); rule.onAllNodesWithText("添加")[1].performClick()
        field("名称", "绘图一号"); field("模型 ID", "img-1"); tap("保存"); gone("添加图片模型"); see("绘图一号"); gone("已保存")
        scrollTo("还没有语音转文字模型"); last("添加")
        field("名称", "听写一号"); field("模型 ID", "stt-1"); tap("保存"); gone("添加语音模型")
        rule.waitUntil(10_000) { runCatching { scrollTo("听写一号") }.isSuccess }
        scrollTo("翻译模型"); rule.onAllNodesWithText("添加模型").onFirst().performClick(); rule.onAllNodesWithText("加入").onFirst().performClick(); see("已选 1 个模型")
        synchronized(store) {
            val s = modelState(store)
            assertEquals(listOf(listOf("绘图一号"), listOf("听写一号"), listOf(1L)), listOf(s.rows.getValue("image-models").values.map { it["name"]!!.toString().trim('"') },
                s.rows.getValue("voice-models").values.map { it["name"]!!.toString().trim('"') }, s.chains.getValue("translate")))
        }
    }
}
