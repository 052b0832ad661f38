/*
 * Draws one admin shop item card for a lazy list, picking the JSON object at the given index and
 * turning its fields into a title, chips, metrics and an edit action. The title falls back to a
 * fixed label when group is blank, and the subtitle shows the points count. Tapping edit stores
 * this item in the shared packEditing state for whatever reads that state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.serialization.json.JsonObject

private class AdminShopItemContent(private val items: List<JsonObject>, private val packEditing: MutableState<JsonObject?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items; an out-of-range index throws.
        val item = items[i]
        ItemCard(
            title = str(item, "group").ifBlank { "常驻礼包" },
            subtitle = "${adminNum(num(item, "points"))} 积分",
            chips = buildList {
                // The enabled flag picks both the label and the tone, so on-sale items show OK and
                // the rest show BAD.
                add(Chip(if (flag(item, "enabled")) "在售" else "停售", if (flag(item, "enabled")) Tone.OK else Tone.BAD))
                // The badge chip is added only when the badge text is not blank.
                if (str(item, "badge").isNotBlank()) add(Chip(str(item, "badge"), Tone.ACCENT))
            },
            inline = listOf(
                Metric("售价", adminMoney(dbl(item, "price")), accent = true),
                Metric("原价", adminMoney(dbl(item, "originPrice"))),
                Metric("排序", num(item, "sort").toString()),
            ),
            actions = listOf(
                Act("编辑", Tone.ACCENT) { packEditing.value = item },
            ),
        )
    }
}
