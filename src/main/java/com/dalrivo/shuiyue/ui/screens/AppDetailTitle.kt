/*
 * Shows the app's name on one ellipsized line, or the fixed label "作品详情" while app is null.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.ui.components.Text

@Composable
private fun AppDetailTitle(app: AppItem?) {
    Text(
        app?.name ?: "作品详情",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
