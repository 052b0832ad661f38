/*
 * Shows three status chips, each labelled with a count read from ov, and records the tapped status
 * in caseStatus.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

internal class CaseStatusChipsItem(
    private val ov: JsonObject,
    private val caseStatus: MutableState<String>,
    private val typePick: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The first string of each pair is the key written back on a tap; the label adds ov.num of
        // the matching count field.
        TapChips(
            listOf(
                "pending" to "待审 ${ov.num("pendingCases")}",
                "violation" to "违规 ${ov.num("violationCases")}",
                "resolved" to "已处理 ${ov.num("resolvedCases")}",
            ),
            caseStatus.readCaseStatus(),
        ) {
            // Every status tap also writes "all" to typePick, which resets the type filter
            // whenever the status changes.
            caseStatus.writeCaseStatus(it)
            typePick.writeTypePick("all")
        }
    }
}
