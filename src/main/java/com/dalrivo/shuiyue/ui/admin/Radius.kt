/*
 * Shared corner radii in dp, rising from chip to sheet; pill's 999.dp rounds shapes fully.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.ui.unit.dp

/** 圆角尺寸。 */
object Radius {
    val chip = 10.dp
    val control = 14.dp
    val card = 20.dp
    val sheet = 26.dp
    val pill = 999.dp
}
