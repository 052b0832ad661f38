/*
 * Passes the modifier and content straight to a Column, so the card's children stack vertically
 * with no padding, spacing or styling added here.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// 登录页卡片的内容列；外层 Surface 已给出形状、底色和阴影。
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier, content = content)
}
