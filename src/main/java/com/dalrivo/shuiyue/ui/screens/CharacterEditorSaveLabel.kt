/*
 * Composable label for the save button that shows one of two fixed texts chosen by the saving
 * flag. The flag is fixed per instance, so a different label needs a new instance composed with
 * the other value. Drawing runs between optional trace start and end events.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dalrivo.shuiyue.ui.components.Text

/** Label of the save button in the character editor. */
internal class CharacterEditorSaveLabel(
    private val saving: Boolean
) : @Composable (RowScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        // Skips when bit 4 of changed is set and bit 0 is clear while the composer is skipping:
        // changed = 16 masks to 16 and skips, and changed = 17 masks to 17 and redraws.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -44346237, changed, -1,
                "com.dalrivo.shuiyue.ui.screens.CharacterEditor.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CharactersScreen.kt:272)"
            )
        }
        Text(if (saving) "保存中…" else "保存角色卡")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
