/*
 * Draws one tappable emoji cell in a lazy grid. The cell picks its image from the item's numeric
 * id and passes each tap, with the shared input text and picker-open state, to emojiClick.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.components.BlurImage

@Composable
fun LazyGridItemScope.EmojiGridItem(
    items: List<Number>,
    textState: MutableState<String>,
    emojiOpenState: MutableState<Boolean>,
    index: Int,
) {
    // toInt truncates any Number, so 3.7 gives id 3; index must lie within items or the lookup
    // throws.
    val id = items[index].toInt()
    val url = imageUrl("/emoji/qq/e$id.png")
    BlurImage(
        model = url,
        modifier = Modifier
            .size(36.dp)
            .padding(3.dp)
            .clickable {
            emojiClick(id, textState, emojiOpenState)
        }
    )
}
