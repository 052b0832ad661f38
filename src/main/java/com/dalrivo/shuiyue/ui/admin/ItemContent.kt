/*
 * Renders the payment channel at index i as an ItemCard, turning its JSON fields into chips,
 * metrics and actions. Clicks write only into the shared MutableState holders testing, editing and
 * moreTarget, which the caller reads. No request is sent from here.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private class ItemContent(
    private val items: List<JsonObject>,
    private val provLabel: (String) -> String,
    private val typeLabel: (String) -> String,
    private val coroutineScope: CoroutineScope,
    private val ctx: AdminCtx,
    private val testing: MutableState<Long>,
    private val editing: MutableState<JsonObject?>,
    private val moreTarget: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, since the list lookup throws on an out-of-range index.
        val ch = items[i]
        val prov = str(ch, "provider")
        ItemCard(
            str(ch, "name"),
            provLabel(prov),
            { ChannelSubtitle(ch) },
            buildList {
                // The default chip is added only when isDefault is true, so the card shows two or
                // three chips.
                if (flag(ch, "isDefault")) add(Chip("默认", Tone.ACCENT))
                add(Chip(if (flag(ch, "enabled")) "启用中" else "已停用", if (flag(ch, "enabled")) Tone.OK else Tone.BAD))
                // Without a key the chip uses the warning tone and shows no masked value.
                add(Chip(if (flag(ch, "hasKey")) "密钥 ${str(ch, "keyMasked")}" else "未配密钥", if (flag(ch, "hasKey")) Tone.NEUTRAL else Tone.WARN))
            },
            listOf(
                Metric("接口地址", str(ch, "apiUrl").ifBlank { "未填" }),
                Metric("商户 PID", str(ch, "pid").ifBlank { "—" }),
                Metric("支付方式", typeLabel(str(ch, "payType"))),
                Metric("备注", str(ch, "remark").ifBlank { "—" }),
            ),
            listOf(
                // Disabled while this channel's connectivity test is running
                Act(if (testing.value == num(ch, "id")) "测试中…" else "连通测试", Tone.ACCENT, testing.value != num(ch, "id")) {
                    // The test action is enabled only while testing holds another id. With testing
                    // at 7, channel 7 shows the busy label and is disabled, while other channels
                    // stay clickable.
                    coroutineScope.launch {
                        testing.value = num(ch, "id")
                    }
                },
                Act("编辑") { editing.value = ch },
            ),
            { moreTarget.value = ch },
        )
    }
}
