/*
 * Draws a full-width header row with a 42dp drawer button that calls onOpenDrawer, the title, and
 * optional caller content on the right. The title's weight makes it fill the space between the
 * button and the trailing content.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PageHeader(
    title: String,
    onOpenDrawer: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},   // optional right-side content
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, top = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drawer button.
        IconButton(onClick = onOpenDrawer, modifier = Modifier.size(42.dp)) {
            Icon(
                Icons.Default.Menu,
                contentDescription = "功能（待开放）",
            )
        }
        // weight(1f) is measured after the button and trailing content, so the title takes
        // whatever width remains and pushes trailing content to the row's end.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 6.dp),
            style = MaterialTheme.typography.headlineLarge,
        )
        // Trailing content runs in RowScope, so it can use weight or align modifiers.
        trailing()
    }
}
