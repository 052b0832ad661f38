/*
 * Puts a refresh icon button in a row, such as a top bar's actions. Each click adds one to the
 * shared counter, so code reading that counter can react.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.DmListActions(tick: MutableIntState) {
    // The click lambda is remembered without keys, so it is built once and keeps using the tick
    // passed in on first composition.
    IconButton(onClick = remember<() -> Unit> { { tick.intValue++ } }) {
        Icon(Icons.Default.Refresh, contentDescription = "刷新")
    }
}
