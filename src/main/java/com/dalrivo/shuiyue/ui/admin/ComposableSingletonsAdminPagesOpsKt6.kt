/*
 * Renders the "No points ledger entries yet" empty state in a lazy list item. EmptyBlock gets only
 * the title, and recomposition is skipped when the flags and composer allow it.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$6` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Both conditions must hold to skip. If composer.skipping is false, the body runs even
        // when the flag bits match, for example with 16 as the flags.
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2109672873,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-6.<anonymous> (AdminPagesOps.kt:507)",
                )
            }
            // The title is the only content shown. Null subtitle and icon are paired here with the
            // trailing integers 6 and 6.
            AdminWidgetsKt.EmptyBlock(
                "还没有积分流水",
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
