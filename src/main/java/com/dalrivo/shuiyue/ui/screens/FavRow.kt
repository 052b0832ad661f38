/*
 * Lays out one favourite as a row: a cover thumbnail, a text column that takes the spare width,
 * and a trailing heart. onOpen is wired to the whole row and onRemove to the heart button.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.Text

/** 收藏列表的一行：点击打开作品，右侧实心爱心取消收藏。 */
@Composable
internal fun FavRow(item: AppItem, onOpen: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover has a fixed 56×74dp size and asks for a 200px thumbnail.
        CoverArt(item.coverSeed, item.name, Modifier.width(56.dp).height(74.dp), radiusDp = 10.dp, imageUrl = item.coverUrl, thumbPx = 200)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the leftover width, which keeps the heart pinned to the end.
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back to the intro when the subtitle is blank or only whitespace.
            Text(item.subtitle.ifBlank { item.intro }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank author shows as "佚名".
            Text("作者 ${item.author.ifBlank { "佚名" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        // The button handles its own taps, so a tap on the heart calls onRemove rather than
        // onOpen.
        IconButton(onClick = onRemove) {
            Icon(Icons.Outlined.Favorite, contentDescription = "取消收藏", tint = MaterialTheme.colorScheme.error)
        }
    }
}
