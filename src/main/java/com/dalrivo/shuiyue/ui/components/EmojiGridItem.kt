/*
 * Renders one cell of a lazy emoji grid. Each call is given a grid position, looks up the emoji
 * code there, and draws a clickable rounded tile whose image comes from chatMediaUrl.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// 表情格子：点击后回传表情编号
internal class EmojiGridItem(
    private val items: List<Int>,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws.
        val code = items[index]
        val modifier = Modifier.padding(4.dp).size(34.dp).clip(RoundedCornerShape(8.dp))
        // Remembering the click lambda, keyed on onPick and code, gives recomposition the same
        // instance while neither changes, so clickable gets a stable callback.
        val value = remember(onPick, code) { { onPick(code) } }
        Box(
            modifier.clickable(onClick = value),
            contentAlignment = Alignment.Center,
        ) {
            // The image path is built from the emoji code.
            BlurImage(
                model = chatMediaUrl("/emoji/qq/e$code.png"),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}
