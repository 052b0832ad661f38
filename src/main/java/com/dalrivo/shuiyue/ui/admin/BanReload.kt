/*
 * Success callback for a ban that passes the shared tick state to reload.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState

internal class BanReload(private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        reload(tick)
    }
}
