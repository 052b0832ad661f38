/*
 * Renders the admin shop list for four tabs: price tiers, member packs, card-key templates, and a
 * fallback order-log view. It also sends tier, pack and card saves and item deletes. Rows never
 * change data themselves: a tap or delete button only stores that row's JsonObject in a draft or
 * delete-target holder. The save and delete functions build a whitelisted payload and pass it to
 * scopeAction with the API call. Their success block clears the matching holder and raises the
 * shared refresh counter by one.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.dbl
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The one-line accessors below read or write a single state holder, so call sites name what they
 * read instead of using .value or .intValue.
 */
internal fun shopTabState(state: MutableState<String>): String = state.value

/**
 * The refresh counter's value only matters because it changes: each save and delete below writes
 * this value plus one, for example 4 becomes 5.
 */
private fun shopCounter(state: MutableIntState): Int = state.intValue

internal fun shopTiers(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

internal fun shopCards(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

internal fun shopPacks(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

/**
 * This holder is nullable, for example before any log page has arrived; shopListContent replaces
 * null with an empty object rather than skipping the tab.
 */
internal fun shopLogs(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun shopLogPage(state: MutableIntState): Int = state.intValue

private fun shopKeyword(state: MutableState<String>): String = state.value

private fun shopBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setShopBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun shopTierFormOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setShopTierFormOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun shopTierDraft(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun shopDeleteTarget(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun shopPackDraft(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun shopCardDraft(state: MutableState<JsonObject?>): JsonObject? = state.value

/**
 * Adds the lazy-list items for the active tab to the caller's list. Row callbacks only assign
 * tierDraft, tierDelete, cardDelete or packDelete. No network work happens here.
 */
private fun LazyListScope.shopListContent(
    tab: MutableState<String>,
    tiers: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    cards: MutableState<List<JsonObject>>,
    packs: MutableState<List<JsonObject>>,
    logs: MutableState<JsonObject?>,
    tierDraft: MutableState<JsonObject?>,
    tierDelete: MutableState<JsonObject?>,
    cardDelete: MutableState<JsonObject?>,
    packDelete: MutableState<JsonObject?>,
    logPage: MutableIntState,
) {
    // The header is emitted before the tab branch, so it is the first item on every tab, including
    // empty ones.
    item { ShopTabHeader(tab, tiers, loading, cards, packs, logs) }
    when (shopTabState(tab)) {
        "tiers" -> {
            // items() on an empty list emits nothing, so this explicit row is the only thing shown
            // under the header for an empty tier list.
            if (shopTiers(tiers).isEmpty()) {
                item { AdminKitEmptyRow("未配置点卡档位") }
            }
            // The title shows price then points, for example price 6.0 and points 600 render as
            // adminCny(6.0) → 600 分. A missing price falls back to 0.0. In the subtitle, a blank
            // or missing badge shows 无标记. Because "enabled" defaults to false, a tier without that
            // key is labelled 已下架.
            items(shopTiers(tiers)) { tier ->
                KitSelectRow(
                    leading = tierStatusIcon(),
                    title = {
                        Text("${adminCny(dbl(tier, "price", 0.0))} → ${num(tier, "points")} 分", color = KitColors.InkPrimary)
                    },
                    subtitle = {
                        val badge = str(tier, "badge", null)
                        val disabled = if (!flag(tier, "enabled", false)) " · 已下架" else ""
                        Text("${num(tier, "bonus")} 赠送 · ${if (badge.isNullOrBlank()) "无标记" else badge}$disabled", color = KitColors.InkSecondary)
                    },
                    trailing = {
                        KitDeleteIconButton(onClick = { tierDelete.value = tier })
                    },
                    modifier = Modifier.clickable {
                        // Only tier rows react to a tap on the row body; pack and card rows in
                        // this function have no clickable modifier.
                        tierDraft.value = tier
                    },
                )
                HairlineDivider()
            }
        }
        "packs" -> {
            if (shopPacks(packs).isEmpty()) {
                item { AdminKitEmptyRow("未配置会员套餐") }
            }
            // Pack rows have only the delete action and, unlike tiers and cards, no
            // HairlineDivider after them. A non-blank tag becomes a prefix such as "tag · ".
            items(shopPacks(packs)) { pack ->
                KitSelectRow(
                    leading = {
                        Icon(
                            Icons.Rounded.AccessTime,
                            null,
                            tint = KitColors.Brand,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                    title = { Text(str(pack, "name") ?: "会员套餐", color = KitColors.InkPrimary) },
                    subtitle = {
                        val tag = str(pack, "tag", null)
                        val prefix = if (tag.isNullOrBlank()) "" else "$tag · "
                        Text(
                            "${prefix}原价 ${adminCny(dbl(pack, "price", 0.0))} · " +
                                "每日 ${num(pack, "dailyPoints")} 分 / 一次 ${num(pack, "oncePoints")} 分" +
                                if (!flag(pack, "enabled", false)) " · 已下架" else "",
                            color = KitColors.InkSecondary,
                        )
                    },
                    trailing = { KitDeleteIconButton(onClick = { packDelete.value = pack }) },
                )
            }
        }
        "cards" -> {
            if (shopCards(cards).isEmpty()) {
                item { AdminKitEmptyRow("未配置卡密套餐") }
            }
            // The stock label comes from "remain": 3 gives 有货 3, while 0 or a negative value gives
            // 售罄. A missing or blank group shows 模板.
            items(shopCards(cards)) { card ->
                KitSelectRow(
                    leading = {
                        KitIconSquare(
                            icon = Icons.Rounded.Key,
                            tint = KitColors.Brand,
                            containerColor = KitColors.IconBgBrandSoft,
                            size = 36.dp,
                            iconSize = 18.dp,
                        )
                    },
                    title = {
                        val group = str(card, "group", null)?.takeIf { value -> value.isNotBlank() } ?: "模板"
                        Text(
                            text = "$group · ${num(card, "points")} 分",
                            color = KitColors.InkPrimary,
                        )
                    },
                    subtitle = {
                        val stock = jint(card, "remain")
                        val state = if (stock > 0) "有货 $stock" else "售罄"
                        Text(
                            "售价 ${adminCny(dbl(card, "price", 0.0))} · $state" +
                                (if (!flag(card, "enabled", false)) " · 已下架" else ""),
                            color = KitColors.InkSecondary,
                        )
                    },
                    trailing = {
                        KitDeleteIconButton(onClick = { cardDelete.value = card })
                    },
                )
                HairlineDivider()
            }
        }
        // Any other tab shows the order logs.
        else -> {
            // The fallback keeps list() and ShopLogPager working with an object even before logs
            // exist.
            val logsObject = shopLogs(logs) ?: JsonObject(emptyMap())
            val entries = list(logsObject, "logs")
            if (entries.isEmpty()) {
                item { AdminKitEmptyRow("暂无记录") }
            }
            items(entries) { log -> ShopLogRow(log) }
            // The pager is added even when there are no entries, so paging controls stay in the
            // list on an empty page.
            item { ShopLogPager(logsObject, logPage) }
        }
    }
}

/**
 * A price of zero or below stops the save with a toast and sends nothing. Otherwise only six
 * fields are copied into a new payload, so other keys in body are dropped. A null editing selects
 * the 已新增档位 message; any existing tier gets 已保存.
 */
private fun saveShopTier(
    ctx: AdminCtx,
    scope: CoroutineScope,
    editing: JsonObject?,
    formOpen: MutableState<Boolean>,
    tierDraft: MutableState<JsonObject?>,
    refreshCounter: MutableIntState,
    body: JsonObject,
) {
    if (dbl(body, "price") <= 0.0) {
        ctx.toast("请填写金额", true)
    } else {
        val payload = buildJsonObject {
            put("price", dbl(body, "price"))
            put("points", num(body, "points"))
            put("bonus", num(body, "bonus"))
            put("badge", str(body, "badge"))
            put("sort", num(body, "sort"))
            put("enabled", flag(body, "enabled"))
        }
        scopeAction(scope, ctx, if (editing == null) "已新增档位" else "已保存", {
            // The success block closes the form, clears the draft and bumps the counter, in that
            // order.
            setShopTierFormOpen(formOpen, false)
            setShopTierDraft(tierDraft, null)
            setShopCounter(refreshCounter, shopCounter(refreshCounter) + 1)
        }) {
            ctx.api.saveShopTier(editing, payload)
        }
    }
}

/**
 * Unlike tiers, packs are sent without any price check, so a price of 0.0 passes through.
 */
private fun saveShopPack(
    scope: CoroutineScope,
    ctx: AdminCtx,
    packDraft: MutableState<JsonObject?>,
    refreshCounter: MutableIntState,
    editing: JsonObject?,
    body: JsonObject,
) {
    val payload = buildJsonObject {
        put("name", str(body, "name"))
        // Packs without a positive duration default to 30 days.
        put("days", num(body, "days").takeIf { it > 0L } ?: 30L)
        put("price", dbl(body, "price"))
        put("discount", dbl(body, "discount"))
        put("dailyPoints", num(body, "dailyPoints"))
        put("oncePoints", num(body, "oncePoints"))
        put("tag", str(body, "tag"))
        put("sort", num(body, "sort"))
        put("enabled", flag(body, "enabled"))
    }
    scopeAction(scope, ctx, "已保存", {
        setShopPackDraft(packDraft, null)
        setShopCounter(refreshCounter, shopCounter(refreshCounter) + 1)
    }) {
        ctx.api.saveShopPack(editing, payload)
    }
}

/**
 * The payload has no "remain" field, so this save path does not send the stock count that card
 * rows display.
 */
private fun saveShopCard(
    scope: CoroutineScope,
    ctx: AdminCtx,
    cardDraft: MutableState<JsonObject?>,
    refreshCounter: MutableIntState,
    editing: JsonObject?,
    body: JsonObject,
) {
    val payload = buildJsonObject {
        put("group", str(body, "group"))
        put("points", num(body, "points"))
        put("price", dbl(body, "price"))
        put("originPrice", dbl(body, "originPrice"))
        put("badge", str(body, "badge"))
        put("sort", num(body, "sort"))
        put("enabled", flag(body, "enabled"))
    }
    scopeAction(scope, ctx, "已保存", {
        // The card draft is cleared and the counter bumped in the block handed to scopeAction,
        // just as in the pack save.
        setShopCardDraft(cardDraft, null)
        setShopCounter(refreshCounter, shopCounter(refreshCounter) + 1)
    }) {
        ctx.api.saveShopCard(editing, payload)
    }
}

/**
 * Handles deletes for tiers, packs and cards: the caller passes whichever holder produced target,
 * and that holder is cleared in the success block.
 */
private fun deleteShopItem(
    scope: CoroutineScope,
    ctx: AdminCtx,
    deleteTarget: MutableState<JsonObject?>,
    refreshCounter: MutableIntState,
    target: JsonObject,
) {
    scopeAction(scope, ctx, "已删除", {
        setShopDeleteTarget(deleteTarget, null)
        setShopCounter(refreshCounter, shopCounter(refreshCounter) + 1)
    }) {
        // The whole row object is passed unchanged, so the API call receives every field the list
        // loaded for that item.
        ctx.api.deleteShopItem(target)
    }
}
