/*
 * Renders the "No gift packs yet" empty state as a single lazy list item. EmptyBlock gets only its
 * title, and the call is wrapped in trace events that fire only while tracing is active.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$5` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Masking with 0b10001 tests two bits at once. 48 and 17 gives 16, so the item may skip.
        // 49 and 17 gives 17, so bit 0 forces it to run.
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -80763784,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-5.<anonymous> (AdminPagesOps.kt:486)",
                )
            }
            // Only the title is given, so subtitle and icon are null and the trailing integers are
            // 6 and 6, matching the other title-only calls.
            AdminWidgetsKt.EmptyBlock(
                "还没有礼包",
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
