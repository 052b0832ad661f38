/*
 * Callback that stores ("case", id) as the pending ban through setPendingBan, tagging the target
 * as a case.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class CaseBanAction(
    private val id: Long,
    private val pendingBan: MutableState<Pair<String, Long>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingBan(pendingBan, "case" to id)
    }
}
