/*
 * Renders the empty state for app versions in a lazy list item when nothing has been published.
 * EmptyBlock gets the title, an empty subtitle and the SystemUpdate outline icon, wrapped in
 * optional trace events.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$AdminPagesOpsKt$7` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The item may skip only when bit 0 is clear and bit 4 is set. For example, 16 and 17
        // gives 16, so it may skip, while 1 and 17 gives 1, so it runs.
        if ((`$changed` and 0b10001) == 0b10000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1380461245,
                    `$changed`,
                    -1,
                    "com.dalrivo.shuiyue.ui.admin.ComposableSingletons\$AdminPagesOpsKt.lambda-7.<anonymous> (AdminPagesOps.kt:747)",
                )
            }
            // An empty string is passed for the subtitle rather than null, alongside the
            // SystemUpdate icon, with the trailing integers 54 and 0 as in the other icon-bearing
            // calls.
            AdminWidgetsKt.EmptyBlock(
                "还没有发布任何版本",
                "",
                Icons.Outlined.SystemUpdate,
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
