/*
 * Callback that hands this case id to setPendingOverturn, recording it in the shared
 * pending-overturn state.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class CaseOverturnAction(
    private val id: Long,
    private val pendingOverturn: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        setPendingOverturn(pendingOverturn, id)
    }
}
