/*
 * Draws the section header for the shop tab named in tab. The header shows the size of the
 * matching list, or the formatted points total for any other tab. Only the "tiers" tab adds a
 * button, and that button sets tierCreating to true.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

private class AdminShopItemsContent(
    private val tab: MutableState<String>,
    private val tiers: MutableState<List<JsonObject>>,
    private val tierCreating: MutableState<Boolean>,
    private val cards: MutableState<List<JsonObject>>,
    private val packs: MutableState<List<JsonObject>>,
    private val logs: MutableState<JsonObject?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Any tab value other than the three listed falls through to the points log header.
        when (tab.value) {
                "tiers" -> AdminSection("充值档位", tiers.value.size.toString()) { PrimaryButton("新增档位", onClick = remember { {
                    // remember with no keys keeps this lambda across recompositions; it still sees
                    // the same tierCreating holder.
                    tierCreating.value = true
                } }) }
                "cards" -> AdminSection("月卡", cards.value.size.toString())
                "packs" -> AdminSection("礼包", packs.value.size.toString())
                else -> AdminSection("积分流水", adminNum(logs.value?.let { num(it, "total") } ?: 0L))
            }
    }
}
