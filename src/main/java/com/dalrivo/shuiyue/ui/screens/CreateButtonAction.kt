/*
 * Top bar action that renders an add icon button, which sets the caller's creating state to true
 * when clicked. The click handler is stored in the composition, so each recomposition passes
 * IconButton the same lambda instance. Rendering runs between optional trace start and end events.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class CreateButtonAction(
    private val creating: MutableState<Boolean>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        topAppBarScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Work is skipped only when bit 4 of changed is set and bit 0 is clear while the composer
        // is skipping; changed = 16 skips, and 17 or 0 draws.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1344281621, changed, -1,
                "com.dalrivo.shuiyue.ui.screens.CharactersScreen.<anonymous>.<anonymous> (CharactersScreen.kt:74)"
            )
        }
        // The click handler is remembered once and reused across recompositions
        composer.startReplaceGroup(-891749477)
        var onCreate = composer.rememberedValue()
        // No key is compared, so the lambda is built only when the slot is empty and keeps the
        // creating state seen at that time.
        if (onCreate == Composer.Empty) {
            onCreate = {
                creating.value = true
            }
            composer.updateRememberedValue(onCreate)
        }
        val onCreateClick = onCreate as Function0<Unit>
        composer.endReplaceGroup()
        val button: @Composable () -> Unit = {
            IconButton(onClick = onCreateClick) {
                Icon(imageVector = Mz_Add(), contentDescription = "手动创建")
            }
        }
        (button as (Composer, Int) -> Unit).invoke(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
