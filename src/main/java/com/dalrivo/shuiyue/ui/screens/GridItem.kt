/*
 * Holds a label, vector icon and click action for one grid cell.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class GridItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
