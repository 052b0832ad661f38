/*
 * Holds four colors as one immutable value compared field by field.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.ui.graphics.Color

data class CoverPalette(val a: Color, val b: Color, val c: Color, val ink: Color)
