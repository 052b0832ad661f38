/*
 * Callable that adds one to the shared tick state on every call.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState

internal class TickIncrement(
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tick.intValue = tick.intValue + 1
    }
}
