/*
 * Composable content that draws an icon button with the back icon and calls the onBack callback
 * given at construction when it is clicked, wrapping the drawing in optional trace events.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BackIconContent(
    private val onBack: () -> Unit
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the low two bits of changed equal 2 and the composer allows skipping;
        // for example changed = 2 masks to 2 and skips, while changed = 3 or 0 draws again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1852413666, changed, -1,
                "com.dalrivo.shuiyue.ui.screens.CharactersScreen.<anonymous>.<anonymous> (CharactersScreen.kt:69)"
            )
        }
        IconButton(onClick = onBack) {
            Icon(imageVector = Mz_Back(), contentDescription = "返回")
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
