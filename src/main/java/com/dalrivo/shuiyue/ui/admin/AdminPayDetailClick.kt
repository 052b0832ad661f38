/*
 * Builds a title and a multi-line text body for one payment order from its JSON fields, then
 * publishes them together as a pair in orderDetail for whatever reads that state to show.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminPayDetailClick(
    private val o: JsonObject,
    private val orderDetail: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        val title = "订单 ${o.str("orderNo")}"
        val body = buildString {
            append("商品：").append(o.str("title"))
            append("\n用户：").append(o.str("userName"))
            append("\n金额：¥").append(o.dbl("amount"))
            append("\n积分：").append(adminNum(o.num("points")))
            // Status codes are mapped through ORDER_STATUS, and an unknown code is shown as the
            // raw string.
            append("\n状态：").append(ORDER_STATUS[o.str("status")] ?: o.str("status"))
            append("\n下单：").append(adminTime(o.num("createdAt")))
            // A paidAt of 0 or less counts as not paid, so no timestamp is formatted for it.
            append("\n支付：").append(
                if (o.num("paidAt") > 0) adminTime(o.num("paidAt")) else "未支付",
            )
            // A blank gateway number or pay URL is shown as a dash rather than left empty.
            append("\n网关单号：").append(o.str("tradeNo").ifBlank { "—" })
            append("\n支付链接：").append(o.str("payUrl").ifBlank { "—" })
        }
        orderDetail.value = title to body
    }
}
