/*
 * Fills a like button's row with a thumbs-up icon, a 4dp gap and the like count; the icon is
 * tinted primary when app.liked is true and muted otherwise.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatCount

@Composable
private fun RowScope.AppDetailLikeButtonContent(app: AppItem) {
    // Unlike the favourite heart, the icon shape stays the same outlined thumb in both states, and
    // only the tint shows the liked state.
    Icon(
        Icons.Outlined.ThumbUp,
        contentDescription = "点赞",
        modifier = Modifier.size(18.dp),
        tint = if (app.liked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.width(4.dp))
    // The count goes through formatCount, so its text is whatever that helper produces, not the
    // plain toString used by the count label.
    Text(formatCount(app.likes), style = MaterialTheme.typography.labelMedium)
}
