/*
 * Empty-state placeholder for the moderation list: it reads the current case-status and type
 * filters and picks a title and body for EmptyBlock, shown with a gavel icon.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyModerationContent(
    private val caseStatus: MutableState<String>,
    private val typePick: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The three "all" cases get fixed titles; any other type is named through typeLabel, and
        // any status other than pending or violation falls to the resolved wording, so status
        // "pending" with type "x" gives the pending title containing typeLabel("x").
        val title =
            if (readCaseStatus(caseStatus) == "pending" && readTypePick(typePick) == "all") "没有待审内容"
            else if (readCaseStatus(caseStatus) == "violation" && readTypePick(typePick) == "all") "还没有违规内容"
            else if (readCaseStatus(caseStatus) == "resolved" && readTypePick(typePick) == "all") "还没有已处理记录"
            else if (readCaseStatus(caseStatus) == "pending") "没有待审的${typeLabel(readTypePick(typePick))}内容"
            else if (readCaseStatus(caseStatus) == "violation") "没有违规的${typeLabel(readTypePick(typePick))}内容"
            else "没有已处理的${typeLabel(readTypePick(typePick))}内容"
        // The body depends only on status; unknown statuses share the resolved text, matching the
        // title's final else branch.
        val body = when (readCaseStatus(caseStatus)) {
            "pending" -> "AI 已判定的内容不会出现在这里"
            "violation" -> "判定违规的内容会立即撤回并记录处置"
            else -> "人工复核完成的记录会保留在这里"
        }
        EmptyBlock(title, body, Icons.Outlined.Gavel)
    }
}
