/*
 * Renders a lazy-list header that titles a profile's published works and shows their count from
 * the given stats.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.SocialStats
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatCount

internal class UserProfileStatsHeader(private val stats: SocialStats) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "发布的作品 · ${formatCount(stats.works)}",
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 10.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
    }
}
