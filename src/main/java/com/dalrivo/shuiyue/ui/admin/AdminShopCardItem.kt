/*
 * Renders one shop card entry from a JSON list as an ItemCard, selected by row index. The card
 * keeps no state of its own. Its single edit action only writes the entry into cardEditing, so
 * whatever reads that state handles the edit.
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

private class AdminShopCardItem(private val items: List<Any?>, private val cardEditing: MutableState<Any?>) {
    @Composable
    operator fun invoke(s: LazyItemScope, i: Int) {
                // The cast throws if the entry at index i is not a JsonObject.
                val j = items[i] as JsonObject
                // The chips list always has two entries. When the tag is blank, a fixed label chip
                // takes the second slot.
                ItemCard(
                    title = j.str("name"),
                    sub = "售价 ${adminMoney(j.dbl("discount"))}，原价 ${adminMoney(j.dbl("price"))}",
                    chips = listOf(
                        Chip(if (j.flag("enabled")) "在售" else "停售", if (j.flag("enabled")) Tone.OK else Tone.BAD),
                        if (j.str("tag").isNotBlank()) Chip(j.str("tag")) else Chip("月卡"),
                    ),
                    metrics = listOf(
                        Metric("有效天数", "${j.num("days")} 天"),
                        Metric("每日积分", adminNum(j.num("dailyPoints"))),
                        Metric("开通赠送", adminNum(j.num("oncePoints"))),
                        Metric("排序", j.num("sort").toString()),
                    ),
                    actions = listOf(
                        Act("编辑", Tone.ACCENT) { cardEditing.value = j },
                    ),
                )
    }
}
