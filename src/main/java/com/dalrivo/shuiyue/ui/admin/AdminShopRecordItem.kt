/*
 * Renders one shop record entry as an ItemCard with no actions. The signed delta is read once and
 * reused by both the value slot and the first chip.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str

import kotlinx.serialization.json.JsonObject

private class AdminShopRecordItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(s: LazyItemScope, i: Int) {
                // The cast throws if the entry at index i is not a JsonObject.
                val j = items[i] as JsonObject
                // Zero counts as a gain: d >= 0 gets a leading plus and Tone.OK, so 0 shows with
                // +, while a negative d gets no added prefix and Tone.BAD.
                val d = j.num("delta")
                // The subtitle name falls back from nickname to username, then to a label built
                // from userId.
                ItemCard(
                    title = j.str("title").ifBlank { j.str("kind") },
                    sub = "${j.str("nickname").ifBlank { j.str("username") }.ifBlank { "用户 ${j.num("userId")}" }}  余额 ${adminNum(j.num("balance"))}",
                    value = { AdminShopDeltaContent(d) },
                    chips = listOf(
                        Chip((if (d >= 0) "+" else "") + adminNum(d), if (d >= 0) Tone.OK else Tone.BAD),
                        Chip(j.str("kind")),
                    ),
                    metrics = listOf(
                        Metric("变动后余额", adminNum(j.num("balance"))),
                        Metric("时间", adminTime(j.num("createdAt"))),
                        Metric("关联单号", j.str("ref").ifBlank { "—" }),
                        Metric("用户", j.str("nickname").ifBlank { j.str("username") }),
                    ),
                )
    }
}
