/*
 * Renders the ranking tabs as one horizontally scrolling row. The tab whose id equals selected
 * gets a filled pill background, and the rest stay transparent. Tapping a tab hands its id to
 * onSelect, and the caller decides whether to change selected.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Ranking

/** 榜单标签行：横向滚动，选中项加底色；点击把榜单 id 交给 onSelect。 */
@Composable
internal fun RankTabs(
    rankings: List<Ranking>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after the scroll, so the 12dp inset scrolls with the tabs instead of
    // staying fixed at the edges.
    Row(
        modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        rankings.forEach { rank ->
            val active = rank.id == selected
            // The label is cached per ranking and active flag, so changing the selection rebuilds
            // only the labels of the tabs whose state changed.
            val label = remember(rank, active) { ExploreRankTabLabel(rank, active) }
            Surface(
                Modifier.clickable { onSelect(rank.id) },
                shape = RoundedCornerShape(50),
                color = if (active) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
            ) { label() }
        }
    }
}
