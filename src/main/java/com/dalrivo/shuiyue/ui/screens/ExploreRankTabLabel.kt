/*
 * Draws one ranking tab's text from the ranking's label, with fixed padding and the labelLarge
 * style; only the active flag changes its color and weight.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.Ranking
import com.dalrivo.shuiyue.ui.components.Text

/** Tab label: active = bold + onSurface; inactive = medium + onSurfaceVariant. */
internal class ExploreRankTabLabel(
    private val rank: Ranking,
    private val active: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The theme colors are read at composition, but rank and active are fixed at construction,
        // so a new instance is needed when the selected tab changes.
        Text(
            rank.label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            style = MaterialTheme.typography.labelLarge,
            color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
