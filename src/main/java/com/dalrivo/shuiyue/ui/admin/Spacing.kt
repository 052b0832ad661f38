/*
 * Fixed dp spacing scale for admin screens, from 2dp to 26dp.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.ui.unit.dp

/** 管理侧间距 token */
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 20.dp
    val xxl = 26.dp
}
