/*
 * Requests a reload by incrementing the shared tick counter by one.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableIntState

internal fun adminAppsPageReload(tick: MutableIntState) {
    tick.intValue++
}
