/*
 * Renders one tier entry as an ItemCard titled by its price. Edit and delete only store the entry
 * in their own MutableState, tierEditing or tierDeleting. Any dialog or removal is left to code
 * that watches those states.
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

private class AdminShopTierItem(private val items: List<Any?>, private val tierEditing: MutableState<Any?>, private val tierDeleting: MutableState<Any?>) {
    @Composable
    operator fun invoke(s: LazyItemScope, i: Int) {
                // The cast throws if the entry at index i is not a JsonObject.
                val j = items[i] as JsonObject
                // The bonus-rate metric shows a no-bonus label unless bonusRate is above 0; for
                // example, 12.5 becomes 12.5%.
                ItemCard(
                    title = adminMoney(j.dbl("price")),
                    sub = "到账 ${adminNum(j.num("points"))} 积分",
                    chips = buildList {
                        add(Chip(if (j.flag("enabled")) "上架中" else "已下架", if (j.flag("enabled")) Tone.OK else Tone.BAD))
                        // The badge chip is added only for a non-blank badge, so a tier shows one
                        // or two chips.
                        if (j.str("badge").isNotBlank()) add(Chip(j.str("badge"), Tone.ACCENT))
                    },
                    metrics = listOf(
                        Metric("其中赠送", adminNum(j.num("bonus"))),
                        Metric("赠送比例", if (j.dbl("bonusRate") > 0) "${j.dbl("bonusRate")}%" else "无赠送"),
                    ),
                    actions = listOf(
                        Act("编辑", Tone.ACCENT) { tierEditing.value = j },
                    ),
                    onDelete = { tierDeleting.value = j },
                )
    }
}
