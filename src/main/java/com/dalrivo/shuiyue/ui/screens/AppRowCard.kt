/*
 * Draws one AppItem as a horizontal row: a fixed-size cover on the left and a column of text, tags
 * and an author and favourite line on the right. The row itself opens the work, while the author
 * area and the heart are nested tap targets with their own callbacks. Every optional line is
 * skipped when its text is blank, so the column's 4.dp spacing never surrounds empty lines. All
 * data is read from item, and no state is kept here.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.TagPill
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.appMetaLine
import com.dalrivo.shuiyue.ui.components.formatCount

/**
 * 探索页的一行作品：封面、名称、简介、统计、标签、作者与收藏。
 * 整行点击打开作品；作者行点击进作者主页；爱心切换收藏。推荐榜下额外显示推荐理由。
 */
@Composable
internal fun AppRowCard(
    item: AppItem,
    isRecommend: Boolean,
    openApp: () -> Unit,
    onToggleLove: () -> Unit,
    onOpenUser: (AppItem) -> Unit,
) {
    // The outer clickable covers the whole row. The nested clickables for the author and the heart
    // take their own taps first, so those do not also open the work.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = openApp).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The cover is fixed at 92×122 dp. CoverArt receives the seed, the name and the stored
        // cover URL, and asks for a 320 px thumbnail.
        CoverArt(item.coverSeed, item.name, Modifier.width(92.dp).height(122.dp), radiusDp = 12.dp, imageUrl = item.coverUrl, thumbPx = 320)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Prefers the subtitle and falls back to the intro when the subtitle is blank, capped
            // at two lines.
            Text(
                item.subtitle.ifBlank { item.intro },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The reason shows only in recommend lists and only when non-blank, so other lists
            // never show a stale reason.
            if (isRecommend && item.recommendReason.isNotBlank()) {
                Text(item.recommendReason, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // appMetaLine builds the statistics text. A blank result adds no line at all.
            val meta = appMetaLine(item)
            if (meta.isNotBlank()) {
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
            if (item.tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most three tags are shown, and the rest are silently left out.
                    item.tags.take(3).forEach { TagPill(it) }
                }
            }
            // The author part takes weight(1f), pushing the heart to the right edge; a long name
            // is shortened with an ellipsis.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 匿名或无作者 id 的作品不可点进主页。
                Row(
                    Modifier.weight(1f).then(if (item.authorId > 0) Modifier.clickable { onOpenUser(item) } else Modifier),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An unnamed author gets "佚" as the avatar text and "佚名" as the label. A blank
                    // avatar URL is passed as null rather than "".
                    AvatarCircle(item.author.ifBlank { "佚" }, item.authorColor, size = 18.dp, imageUrl = item.authorAvatar.takeIf { it.isNotBlank() })
                    Spacer(Modifier.width(6.dp))
                    Text(item.author.ifBlank { "佚名" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // A separate tap target from the row, so toggling a favourite does not open the
                // work.
                Row(Modifier.clickable(onClick = onToggleLove).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A filled heart in the error colour marks a favourite, and an outline in the
                    // muted colour marks a non-favourite.
                    Icon(
                        if (item.favorited) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = "收藏",
                        modifier = Modifier.size(16.dp),
                        tint = if (item.favorited) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(3.dp))
                    // formatCount shortens the favourite count for display.
                    Text(formatCount(item.favorites), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
