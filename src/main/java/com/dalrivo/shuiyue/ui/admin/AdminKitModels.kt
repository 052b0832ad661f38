package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// The kit members the models page's pieces call (after AdminWidgets.kt and AdminKitMore.kt).

/** [ItemCard] under the names the model rows use: [desc] is its body, [badges] its chips. */
@Composable
internal fun ItemCard(
    title: String, desc: String, badges: List<Chip>, metrics: List<Metric> = emptyList(),
    actions: List<Act> = emptyList(), onMore: (() -> Unit)? = null,
) = ItemCard(title = title, body = desc, chips = badges, metrics = metrics, actions = actions, onMore = onMore)

/** The moderation chain's refresh count. */
internal fun moderationTick(tick: MutableIntState): Int = tick.intValue
