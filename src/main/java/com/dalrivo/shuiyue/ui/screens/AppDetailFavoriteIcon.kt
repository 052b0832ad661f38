/*
 * Draws an 18dp favourite heart for a row: filled and tinted with the error colour when
 * app.favorited is true, and outlined and muted otherwise.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.AppItem

@Composable
private fun RowScope.AppDetailFavoriteIcon(app: AppItem) {
    // The shape and the tint both depend on the same flag, so the filled heart and the error tint
    // always appear together.
    Icon(
        if (app.favorited) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = "收藏",
        modifier = Modifier.size(18.dp),
        tint = if (app.favorited) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
