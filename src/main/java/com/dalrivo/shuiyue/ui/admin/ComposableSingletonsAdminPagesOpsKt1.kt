/*
 * Renders the empty state shown in a lazy list item when no payment channel exists. It calls
 * EmptyBlock with a title, a hint to add a channel before taking payments, and the Payments
 * outline icon, and wraps the call in trace events that run only while tracing is active.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$1` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips only when bit 0 of the change flags is clear, bit 4 is set and the composer allows
        // skipping. For example, 16 and 17 gives 16, so the item may skip. With 17, 17 and 17
        // gives 17, so the item recomposes.
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1589190515,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-1.<anonymous> (AdminPagesOps.kt:140)",
                )
            }
            AdminWidgetsKt.EmptyBlock(
                "还没有支付通道",
                "添加一个易支付通道即可开始收款",
                Icons.Outlined.Payments,
                `$composer`,
                54,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
