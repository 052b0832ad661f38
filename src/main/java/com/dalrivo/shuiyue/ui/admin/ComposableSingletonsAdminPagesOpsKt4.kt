/*
 * Renders the "No monthly cards yet" empty state in a lazy list item. EmptyBlock gets only the
 * title, and the body runs only when the change-flag check does not allow a skip.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$4` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // traceEventStart receives the incoming change flags, -1 as its third argument and
                // a label naming this lambda. The label lets a system trace show which empty state
                // was composed.
                traceEventStart(
                    -1346834569,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-4.<anonymous> (AdminPagesOps.kt:466)",
                )
            }
            // The null subtitle and icon go with the trailing integers 6 and 6, the same pairing
            // used by the other title-only empty states here.
            AdminWidgetsKt.EmptyBlock(
                "还没有月卡",
                null,
                null,
                `$composer`,
                6,
                6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
