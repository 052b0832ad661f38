/*
 * Renders the empty state for recharge tiers in a lazy list item. EmptyBlock receives the title,
 * an empty string rather than null for the subtitle, and the Storefront outline icon.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$3` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // On a skip, skipToGroupEnd keeps what this group emitted last time. Nothing in the else
        // branch runs, including both trace calls.
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1707439808,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-3.<anonymous> (AdminPagesOps.kt:447)",
                )
            }
            // This call supplies an icon but an empty subtitle. It uses the trailing integers 54
            // and 0, as the other calls here that pass a subtitle value and an icon do.
            AdminWidgetsKt.EmptyBlock(
                "还没有充值档位",
                "",
                Icons.Outlined.Storefront,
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
