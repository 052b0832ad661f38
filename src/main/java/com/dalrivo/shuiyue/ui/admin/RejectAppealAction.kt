/*
 * Zero-argument callback tied to one appeal id; calling it gives setPendingAppeal the
 * pendingAppeal state and the pair (id, "reject").
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class RejectAppealAction(
    private val id: Long,
    private val pendingAppeal: MutableState<Pair<Long, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingAppeal(pendingAppeal, id to "reject")
    }
}
