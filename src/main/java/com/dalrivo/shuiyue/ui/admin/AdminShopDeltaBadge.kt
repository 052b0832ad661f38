/*
 * Renders a 36dp badge showing + in OK tone for a delta of zero or more, and - in BAD tone
 * otherwise.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class AdminShopDeltaBadge(private val delta: Long) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InitialBadge(if (delta >= 0) "+" else "-", if (delta >= 0) Tone.OK else Tone.BAD, 36.dp)
    }
}
