/*
 * Increments the shared DM refresh counter and sends any exception to ErrorBus for display.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.MutableIntState
import com.dalrivo.shuiyue.data.ErrorBus

internal fun incrementDmTick(tick: MutableIntState) {
    try {
        tick.intValue++
    } catch (e: Exception) {
        // An exception with no message gets a fixed network-error text instead.
        ErrorBus.show(e.message ?: "网络异常，请稍后重试")
    }
}
