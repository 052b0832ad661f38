/*
 * Pairs a background and a foreground color; private, so only this file can use it.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.ui.graphics.Color

private data class ToneColors(val bg: Color, val fg: Color)
