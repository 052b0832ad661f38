/*
 * Builds a language-model row card from one JSON object: status chips, metric lines and two
 * actions. The check action sends the upstream-test route through ctx.perform and hands it a
 * callback that increments tick. The connectivity test posts to the model test endpoint and
 * decodes an AdminModelTestResult. It then shows a toast and, on success, asks the coordinator to
 * refresh models. testing holds the id of the model under test, which disables that row's test
 * button until the request ends.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

// One row of the language model list
@Composable
internal fun LazyItemScope.itemContent4(
    items: List<JsonObject>,
    index: Int,
    scope: CoroutineScope,
    ctx: AdminCtx,
    currency: MutableState<String>,
    tick: MutableIntState,
    testing: MutableState<Long>,
    moreTarget: MutableState<JsonObject?>,
) {
    val m = items[index]
    val title = m.str("name")
    // A blank description falls back to placeholder text rather than an empty subtitle.
    val subtitle = m.str("description").ifBlank { "未填写说明" }
    val descriptionContent: @Composable () -> Unit = {
        ProviderMarkdown(
            modelDescriptionMarkdown(m),
            collapsed = false,
        )
    }
    val chips = buildList {
        add(
            Chip(
                if (m.flag("enabled")) "已启用" else "已停用",
                if (m.flag("enabled")) Tone.OK else Tone.BAD,
            ),
        )
        // healthState values other than up, down and manual add no chip.
        when (m.str("healthState")) {
            "up" -> add(Chip("在线", Tone.OK))
            "down" -> add(Chip("自动禁用", Tone.BAD))
            "manual" -> add(Chip("手动停用", Tone.WARN))
        }
        if (m.flag("isDefault")) add(Chip("默认", Tone.ACCENT))
        if (m.flag("multimodal")) add(Chip("多模态", Tone.NEUTRAL))
        if (m.str("group").isNotBlank()) add(Chip(m.str("group"), Tone.NEUTRAL))
    }
    // A lastCheckAt of zero or less shows "not yet checked". Otherwise healthMsg is shown, or, if
    // it is blank, the time since lastCheckAt followed by an OK label. For example, priceInput 0.5
    // with currency CNY renders "0.5 CNY/M".
    val metrics = listOf(
        Metric("模型 ID", m.str("modelId")),
        Metric("健康检查", if (m.num("lastCheckAt") <= 0L) "尚未检测" else m.str("healthMsg").ifBlank { "${adminAgo(m.num("lastCheckAt"))} 正常" }),
        Metric("密钥", if (m.flag("hasKey")) m.str("apiKeyMasked").ifBlank { "已配置" } else "未配置"),
        Metric("输入价格", "${m.dbl("priceInput")} ${currency.value}/M"),
        Metric("输出价格", "${m.dbl("priceOutput")} ${currency.value}/M"),
        Metric("上下文", m.str("contextWindow").ifBlank { "未填写" }),
        Metric("最大输出", m.str("maxOutput").ifBlank { "未填写" }),
    )
    // The test button's label and enabled flag compare testing with this row's id. Only the row
    // under test shows the busy label, and 0 marks that no test is running.
    val actions = listOf(
        Act("检测", Tone.OK) {
            // The work runs on the passed-in scope so the network call does not run during
            // composition.
            scope.launch {
                val id = m.num("id")
                ctx.perform(
                    byRoute(Admin.modelUpstreamTest(id)),
                    "检测完成：${id.adminModuleIdOf()}",
                ) {
                    tick.intValue++
                }
            }
        },
        Act(
            if (testing.value == m.num("id")) "测试中…" else "连通测试",
            Tone.ACCENT,
            testing.value != m.num("id"),
        ) {
            scope.launch {
                val modelId = m.num("id")
                val alias = m.str("name").ifBlank { m.str("modelId") }
                // Set before the request so the button disables at once; the finally block clears
                // it on both success and failure.
                testing.value = modelId
                try {
                    // Any exception from the post or from decoding lands in the catch branch and
                    // becomes a failure toast.
                    val result = JSON.decodeFromString<AdminModelTestResult>(
                        ctx.client.post(
                            Admin.modelTest(modelId),
                            authed = true,
                        ),
                    )
                    // The reply preview is appended only when it is present and not blank;
                    // otherwise detail is an empty string.
                    val detail = result.replyPreview?.takeIf(String::isNotBlank)?.let {
                        "；回复：$it"
                    }.orEmpty()
                    val message = "${alias}：连接成功（${result.latencyMs}ms）$detail"
                    // When adminTestToast is non-null the message goes to AdminTestToast;
                    // otherwise the fallback toast shows it.
                    adminTestToast?.also { AdminTestToast.show(it, message) } ?: MichaelToast.show(message)
                    ctx.coordinator.requestRefresh(RefreshTarget.MODELS)
                } catch (e: Exception) {
                    val message = "${alias}：连接失败，${adminErrMsg(e)}"
                    adminTestToast?.also { AdminTestToast.show(it, message) } ?: MichaelToast.show(message)
                } finally {
                    testing.value = 0L
                }
            }
        },
    )
    ItemCard(
        title = title,
        desc = subtitle,
        descBody = descriptionContent,
        badges = chips,
        metrics = metrics,
        actions = actions,
        onMore = { moreTarget.value = m },
    )
}
