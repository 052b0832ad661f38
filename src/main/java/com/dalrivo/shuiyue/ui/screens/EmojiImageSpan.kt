/*
 * ImageSpan that draws the given drawable aligned to the text bottom and carries an integer
 * emojiCode alongside it.
 */
package com.dalrivo.shuiyue.ui.screens

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

internal class EmojiImageSpan(
    val emojiCode: Int,
    drawable: Drawable
) : ImageSpan(drawable, ALIGN_BOTTOM)
