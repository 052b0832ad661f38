/*
 * Callback that stores ("report", id) as the pending ban, tagging the target as a report rather
 * than a case.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.runtime.MutableState

internal class ReportBanAction(
    private val id: Long,
    private val pendingBan: MutableState<Pair<String, Long>?>,
) : () -> Unit {
    override fun invoke() {
        setPendingBan(pendingBan, "report" to id)
    }
}
