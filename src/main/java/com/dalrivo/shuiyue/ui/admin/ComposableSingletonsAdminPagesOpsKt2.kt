/*
 * Renders the "No orders yet" empty state inside a lazy list item. It passes only the title to
 * EmptyBlock, with no subtitle or icon, and follows the same skip and trace pattern as the other
 * empty-state items in this package.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$2` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Trace start and end are each gated on isTraceInProgress. With tracing off, this
            // branch only calls EmptyBlock.
            if (isTraceInProgress()) {
                traceEventStart(
                    -653803286,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-2.<anonymous> (AdminPagesOps.kt:205)",
                )
            }
            // Subtitle and icon are null here and both trailing integers are 6. The calls in this
            // package that supply an icon pass 54 and 0 instead, so these integers are edited
            // together with the argument list.
            AdminWidgetsKt.EmptyBlock(
                "还没有订单",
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
