/*
 * Renders one payment order from a list of JSON objects as an ItemCard for a lazy list row. Its
 * details action writes that order into the shared orderDetailDelegate state, so another part of
 * the UI can show the order.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

/**
 * An instance can be passed directly as a lazy list's item content, and index must fall within
 * items.
 */
internal class AdminPayItemContent(
    private val items: List<JsonObject>,
    private val typeLabel: (String) -> String,
    private val orderDetailDelegate: MutableState<JsonObject?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // A blank title falls back to the ORDER_KIND label and then to the raw kind. The status
        // chip is OK for "paid", WARN for "pending" and BAD for any other status, including an
        // empty one. The amount is "¥" plus the Double's text, so 12 shows as "¥12.0".
        ItemCard(
            title = order.str("title").ifBlank { ORDER_KIND[order.str("kind")] ?: order.str("kind") },
            subtitle = "单号 ${order.str("orderNo")}",
            chips = listOf(
                Chip(
                    ORDER_STATUS[order.str("status")] ?: order.str("status"),
                    if (order.str("status") == "paid") Tone.OK else if (order.str("status") == "pending") Tone.WARN else Tone.BAD,
                ),
                Chip(order.str("userName").ifBlank { "匿名用户" }),
                Chip(ORDER_KIND[order.str("kind")] ?: order.str("kind")),
            ),
            metrics = listOf(
                Metric("金额", "¥" + order.dbl("amount"), accent = true),
                Metric("到账积分", adminNum(order.num("points"))),
                Metric("下单时间", adminTime(order.num("createdAt"))),
                Metric("支付方式", typeLabel(order.str("payMethod"))),
            ),
            actions = listOf(Act("详情") { orderDetailDelegate.value = order }),
        )
    }
}
