/*
 * Composable function object that draws a 40 dp WARN-toned initial badge for the given name.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AdminBetaInitialBadge(
    private val name: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = InitialBadge(name, Tone.WARN, 40.dp)
}
