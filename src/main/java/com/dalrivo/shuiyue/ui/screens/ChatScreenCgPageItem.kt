/*
 * Draws one tappable cell for a grid of AppCg entries. The caller supplies the list and an onView
 * callback once, then invokes the object with an index for each cell. That entry's url feeds both
 * a 480-wide ImageHost.thumb request and the onView call made on tap. Below the image sit the name
 * (or a placeholder when the name is blank) and, only when one is set, a trigger line.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.data.AppCg
import com.dalrivo.shuiyue.data.ImageHost
import com.dalrivo.shuiyue.ui.components.BlurImage
import com.dalrivo.shuiyue.ui.components.Text

// One cell of the CG grid: thumbnail, name and optional trigger; tapping it opens the full image.
internal class ChatScreenCgPageItem(
    private val list: List<AppCg>,
    private val onView: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie in 0 until list.size, since list[index] throws otherwise, so the grid's
        // item count has to match this list.
        val cg = list[index]
        // The click covers the whole Column and passes cg.url itself, not the ImageHost.thumb
        // result, to onView.
        var modifier = Modifier.clickable { onView(cg.url) }
        // aspectRatio(1.5f) makes the image height equal to width / 1.5, so a 300dp-wide cell gets
        // a 200dp image. clip and border share the 12dp shape so the outline follows the rounded
        // corners, and Crop fills that box.
        var column: @Composable ColumnScope.() -> Unit = {
            BlurImage(
                model = ImageHost.thumb(path = cg.url, width = 480),
                contentDescription = cg.name,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.5f).clip(shape = RoundedCornerShape(12.dp)).border(width = 1.dp, color = MaterialTheme.colorScheme.outlineVariant, shape = RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(6.dp))
            var text: String = cg.name
            Text(
                text = if (text.isBlank()) "未命名 CG" else text,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (cg.trigger.isNotBlank()) {
                // isNotBlank skips empty or whitespace-only triggers, so those cells show only the
                // image and the name.
                Text(
                    text = "触发：" + cg.trigger,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = column
        )
    }
}
