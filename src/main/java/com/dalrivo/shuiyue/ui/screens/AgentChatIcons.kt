/*
 * Wraps four Material icons as composables with Chinese content descriptions for screen readers.
 * Each one draws only an Icon and handles no clicks itself.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// The agent chat's icon buttons: back, the menu, the emoji panel and the image picker.
@Composable
internal fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")

/**
 * backIcon's arrow is auto-mirrored and flips in right-to-left layouts, but this icon comes from
 * Icons.Filled and does not.
 */
@Composable
internal fun moreIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "菜单")

@Composable
internal fun emojiIcon() = Icon(Icons.Outlined.EmojiEmotions, contentDescription = "表情")

@Composable
internal fun imageIcon() = Icon(Icons.Outlined.Image, contentDescription = "图片")
